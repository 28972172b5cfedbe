// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    default void click(EventObject evt) {
    }
}
