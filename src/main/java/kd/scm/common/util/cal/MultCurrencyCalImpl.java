package kd.scm.common.util.cal;

import java.math.BigDecimal;

import kd.bos.entity.datamodel.IDataModel;

public class MultCurrencyCalImpl {
    private boolean needChange = true;

    public boolean isNeedChange() {
        return needChange;
    }

    public void needChange(boolean needChange) {
        this.needChange = needChange;
    }

    public void proChanged(IDataModel model, String entryKey, String propertyName) {
        // TODO [compare]
    }

    public static BigDecimal convertByExrate(BigDecimal value, BigDecimal exrate, int scale, String quotation) {
        return value; // TODO [detail]
    }
}
