// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** Opens a bill form on a stored bill. */
public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private BillOperationStatus status;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public BillOperationStatus getStatus() {
        return status;
    }

    public void setStatus(BillOperationStatus status) {
        this.status = status;
    }
}
