// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import standin.FormRun;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener l) {
        listeners.add(l);
    }

    public void fireBeforeF7Select(BeforeF7SelectEvent e) {
        for (BeforeF7SelectListener l : listeners) {
            l.beforeF7Select(e);
        }
    }

    /** Opens the field's F7 list on the entry's current row as the user's click would. */
    public void click() {
        String entry = getModel().getDataEntityType().entryOf(getKey());
        ListShowParameter list = ((FormRun) getView()).f7(getKey(), entry == null ? -1 : getModel().getEntryCurrentRowIndex(entry));
        log(list == null ? "f7 cancelled: " + getKey() : "f7: " + getKey() + " " + list.getListFilterParameter().getQFilters());
    }
}
