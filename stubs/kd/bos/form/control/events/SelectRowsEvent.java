// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.form.control.events;

import java.util.EventObject;

public class SelectRowsEvent extends EventObject {
    public SelectRowsEvent(Object source) {
        super(source);
    }
}
