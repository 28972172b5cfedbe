// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.form;

/** Which plug-in hears, under which action id, that a form it opened was closed. */
public class CloseCallBack {
    private final Object plugin;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
