package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.Map;

public class ExchangeCurrUtil {
    public static BigDecimal exchangeTaxprice(long fromCurr, long toCurr, long exRateTable, BigDecimal price,
            Map<Long, BigDecimal> rateCache) {
        return price; // TODO [compare]
    }
}
