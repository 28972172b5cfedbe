// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String join(Object[] parts, String sep) {
        StringBuilder s = new StringBuilder();
        for (Object p : parts) {
            s.append(s.length() > 0 ? sep : "").append(p);
        }
        return s.toString();
    }
}
