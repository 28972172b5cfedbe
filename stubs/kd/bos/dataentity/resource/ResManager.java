// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.dataentity.resource;

/** Gives back the text it is given. */
public class ResManager {
    public static String loadKDString(String text, String key, String module, Object... args) {
        return text;
    }
}
