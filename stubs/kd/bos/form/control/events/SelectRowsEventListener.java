// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.form.control.events;

public interface SelectRowsEventListener {
    void selectRowsChange(SelectRowsEvent e);
}
