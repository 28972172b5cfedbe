// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void error(String msg);

    void error(String msg, Object... args);
}
