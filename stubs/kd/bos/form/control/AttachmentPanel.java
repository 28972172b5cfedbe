// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.form.control;

/** Shows the attachments it is bound to. */
public class AttachmentPanel extends Control {
    private Object attachments;

    public Object getAttachments() {
        return attachments;
    }

    public void bindData(Object attachments) {
        this.attachments = attachments;
        log("attachments: " + getKey() + " " + attachments);
    }
}
