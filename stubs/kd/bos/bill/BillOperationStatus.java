// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW
}
