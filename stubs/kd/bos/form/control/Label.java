// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.form.control;

public class Label extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        log("text: " + getKey() + " " + text);
    }
}
