// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** Opens a bill form on a stored bill; the status it asks for is not kept here. */
public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public void setStatus(BillOperationStatus status) {
    }
}
