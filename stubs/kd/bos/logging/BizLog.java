// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.logging;

public class BizLog {
    public static void log(String msg) {
        System.err.println(msg);
    }
}
