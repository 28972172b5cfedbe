// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import standin.Meta;

/**
 * Calls a service by name: metadata/services.json maps "<cloud>/<app>/<service>" to the class of
 * this program (or of a stand-in server) that serves it.
 */
public class DispatchServiceHelper {
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        String key = cloud + "/" + app + "/" + service;
        String className = Meta.file("services").path(key).asText(null);
        if (className == null) {
            throw new IllegalArgumentException("no service " + key);
        }
        try {
            Object target = Class.forName(className).getDeclaredConstructor().newInstance();
            for (Method m : target.getClass().getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    return m.invoke(target, args);
                }
            }
            throw new IllegalArgumentException("no method " + method + " on " + className);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(key, e);
        }
    }
}
