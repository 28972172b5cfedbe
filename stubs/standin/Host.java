// Stand-in for the platform API (kd.bos): not the real platform.
package standin;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;

/** Opens forms as the platform does, and holds the current user, server time and extensions. */
public class Host {
    private static long user = 1L;
    private static Date now;
    private static final Map<String, Object> EXTENSIONS = new HashMap<>();

    public static void setUser(long userId) {
        user = userId;
    }

    public static long user() {
        return user;
    }

    /** Fixes the server time; null goes back to the clock. */
    public static void setNow(Date date) {
        now = date;
    }

    public static Date now() {
        return now == null ? new Date() : new Date(now.getTime());
    }

    /** Registers an implementation for an extension point (PluginProxy); null removes it. */
    public static void registerExtension(String extPoint, Object implementation) {
        EXTENSIONS.put(extPoint, implementation);
    }

    public static Object extension(String extPoint) {
        return EXTENSIONS.get(extPoint);
    }

    /** Opens a form on a stored bill (pk), or on new data when pk is null. */
    public static FormRun open(String formId, Object pk, Map<String, Object> params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        if (params != null) {
            p.getCustomParams().putAll(params);
        }
        return new FormRun(p, null, false).start(pk);
    }

    /** Opens the list of a form with these rows selected. */
    public static FormRun openList(String formId, Object... selectedPks) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        FormRun run = new FormRun(p, null, true);
        run.selectListRows(selectedPks);
        return run.start(null);
    }
}
