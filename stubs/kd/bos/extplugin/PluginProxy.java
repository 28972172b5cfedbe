// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import standin.Host;

/** Calls the implementation registered for an extension point, else the default. */
public class PluginProxy<T> {
    private final T plugin;

    private PluginProxy(T plugin) {
        this.plugin = plugin;
    }

    @SuppressWarnings("unchecked")
    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPoint, Object filter) {
        Object registered = Host.extension(extPoint);
        return new PluginProxy<>(type.isInstance(registered) ? (T) registered : defaultPlugin);
    }

    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        results.add(call.apply(plugin));
        return results;
    }
}
