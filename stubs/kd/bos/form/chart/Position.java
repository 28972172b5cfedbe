// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.form.chart;

public enum Position {
    left, right, top, bottom
}
