// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/** A list form: the F7 list of a basedata entity, with its filters. */
public class ListShowParameter extends FormShowParameter {
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean multiSelect = true;

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }
}
