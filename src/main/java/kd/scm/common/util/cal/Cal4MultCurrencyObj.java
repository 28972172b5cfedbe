package kd.scm.common.util.cal;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/** Sums of an entry's amounts in the bill's currency. */
public class Cal4MultCurrencyObj {
    /**
     * {tax, amount, taxamount} of the rows, each converted from the row's quote currency through
     * its rate and quotation kind, at the bill currency's amount precision.
     */
    public BigDecimal[] calAndGetSum(DynamicObject bill, String entryKey, String rateField, String quotationField) {
        DynamicObject curr = bill.getDynamicObject("curr");
        int scale = curr == null ? 2 : curr.getInt("amtprecision");
        BigDecimal[] sums = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
        String[] fields = {"tax", "amount", "taxamount"};
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            for (int i = 0; i < fields.length; i++) {
                sums[i] = sums[i].add(MultCurrencyCalImpl.convertByExrate(row.getBigDecimal(fields[i]),
                        row.getBigDecimal(rateField), scale, row.getString(quotationField)));
            }
        }
        return sums;
    }
}
