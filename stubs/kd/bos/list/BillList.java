// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.list;

import kd.bos.form.control.Control;

/** The list's grid: the rows the user selected. */
public class BillList extends Control {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }
}
