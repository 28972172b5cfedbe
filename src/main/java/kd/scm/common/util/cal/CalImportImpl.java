package kd.scm.common.util.cal;

import kd.bos.entity.datamodel.IDataModel;

public class CalImportImpl extends CalImpl {
    public void calByEntryQtyChange(IDataModel model, String entryKey) {
        // TODO [bidbill]
    }

    public void calByEntryPriceChange(IDataModel model, String entryKey) {
        // TODO [bidbill]
    }

    public void calByEntryTaxPriceChange(IDataModel model, String entryKey) {
        // TODO [bidbill]
    }

    public void calSumAtLast(IDataModel model, String entryKey) {
        // TODO [bidbill]
    }
}
