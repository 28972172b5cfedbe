package kd.scm.common.util.cal;

import kd.bos.entity.datamodel.IDataModel;

public class CalImpl implements ICal {
    @Override
    public void proChanged(IDataModel model, String entryKey, String propertyName) {
        // TODO [bidbill]
    }

    @Override
    public void calSumQty(IDataModel model, String entryKey) {
        // TODO [bidbill]
    }
}
