package kd.scm.common.util.cal;

import kd.bos.entity.datamodel.IDataModel;

/** The row arithmetic for imported rows: each row on its own, the header totals once at the end. */
public class CalImportImpl extends CalImpl {
    /** The current row from the tax type's leading price. */
    public void calByEntryQtyChange(IDataModel model, String entryKey) {
        calRow(model, entryKey, model.getEntryCurrentRowIndex(entryKey), isByPrice(model, "qty"));
    }

    public void calByEntryPriceChange(IDataModel model, String entryKey) {
        calRow(model, entryKey, model.getEntryCurrentRowIndex(entryKey), true);
    }

    public void calByEntryTaxPriceChange(IDataModel model, String entryKey) {
        calRow(model, entryKey, model.getEntryCurrentRowIndex(entryKey), false);
    }

    public void calSumAtLast(IDataModel model, String entryKey) {
        calSum(model, entryKey);
        calSumQty(model, entryKey);
    }
}
