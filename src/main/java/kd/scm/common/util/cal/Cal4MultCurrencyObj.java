package kd.scm.common.util.cal;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class Cal4MultCurrencyObj {
    public BigDecimal[] calAndGetSum(DynamicObject bill, String entryKey, String rateField, String quotationField) {
        return null; // TODO [quote]
    }
}
