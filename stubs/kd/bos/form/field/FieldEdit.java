// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public void setCaption(LocaleString caption) {
        log("caption: " + getKey() + " " + caption);
    }
}
