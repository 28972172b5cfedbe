package kd.scm.common.util.cal;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.entity.datamodel.IDataModel;

/**
 * The row arithmetic of an entry whose rows quote in their own currency (quotecurr, exrate,
 * entryquotation): rows at their currency's precision, header totals in the bill's currency.
 */
public class MultCurrencyCalImpl extends CalImpl {
    private boolean needChange = true;

    public boolean isNeedChange() {
        return needChange;
    }

    public void needChange(boolean needChange) {
        this.needChange = needChange;
    }

    @Override
    protected void calSum(IDataModel model, String entryKey) {
        setSums(model, new Cal4MultCurrencyObj().calAndGetSum(model.getDataEntity(), entryKey, "exrate", "entryquotation"));
    }

    /**
     * A value in the bill's currency: quotation "1" divides by the rate, any other multiplies.
     * A missing or zero rate leaves the value as it is; null counts as zero.
     */
    public static BigDecimal convertByExrate(BigDecimal value, BigDecimal exrate, int scale, String quotation) {
        BigDecimal v = nz(value);
        if (exrate == null || exrate.signum() == 0) {
            return v.setScale(scale, RoundingMode.HALF_UP);
        }
        return "1".equals(quotation) ? v.divide(exrate, scale, RoundingMode.HALF_UP) : v.multiply(exrate).setScale(scale, RoundingMode.HALF_UP);
    }
}
