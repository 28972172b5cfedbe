// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.form.control;

public class Label extends Control {
    public void setText(String text) {
        log("text: " + getKey() + " " + text);
    }
}
