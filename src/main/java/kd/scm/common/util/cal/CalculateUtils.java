package kd.scm.common.util.cal;

import java.math.BigDecimal;

public class CalculateUtils {
    public static BigDecimal calAmountByDiscountPercent(BigDecimal qty, BigDecimal price, BigDecimal discountRate, int scale) {
        return null; // TODO [detail]
    }
}
