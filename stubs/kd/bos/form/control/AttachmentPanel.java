// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.form.control;

/** Shows the attachments it is bound to. */
public class AttachmentPanel extends Control {
    public void bindData(Object attachments) {
        log("attachments: " + getKey() + " " + attachments);
    }
}
