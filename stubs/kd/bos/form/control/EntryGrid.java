// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

/** The grid of an entry: its selected rows and listeners. */
public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final List<SelectRowsEventListener> selectListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();

    public String getEntryKey() {
        return getKey();
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    /** Selects the rows and makes the first the entry's current row; no event is fired. */
    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows;
        if (focusRow >= 0) {
            getModel().setEntryCurrentRowIndex(getKey(), focusRow);
        }
    }

    public void selectRows(int row, boolean clearOthers) {
        selectRows(new int[] {row}, row);
    }

    public void addSelectRowsListener(SelectRowsEventListener l) {
        selectListeners.add(l);
    }

    public void addHyperClickListener(HyperLinkClickListener l) {
        hyperListeners.add(l);
    }

    public void fireSelectRows() {
        selectListeners.forEach(l -> l.selectRowsChange(new SelectRowsEvent(this)));
    }

    public void fireHyperLink(String field, int row) {
        hyperListeners.forEach(l -> l.hyperLinkClick(new HyperLinkClickEvent(this, field, row)));
    }

    public void setColumnProperty(String column, String property, Object value) {
        log("column: " + getKey() + "." + column + " " + property + "=" + value);
    }
}
