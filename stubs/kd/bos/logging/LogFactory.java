// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.logging;

/** Writes errors to standard error and drops the rest. */
public class LogFactory {
    public static Log getLog(Object name) {
        return new Log() {
            public void info(String msg) {
            }

            public void error(String msg) {
                System.err.println(name + ": " + msg);
            }

            public void error(String msg, Object... args) {
                System.err.println(name + ": " + msg);
            }
        };
    }
}
