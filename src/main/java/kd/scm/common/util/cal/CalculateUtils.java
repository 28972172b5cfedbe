package kd.scm.common.util.cal;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class CalculateUtils {
    /** qty × price less the discount percentage, rounded half up to the scale. */
    public static BigDecimal calAmountByDiscountPercent(BigDecimal qty, BigDecimal price, BigDecimal discountRate, int scale) {
        BigDecimal rest = BigDecimal.ONE.subtract(CalImpl.nz(discountRate).divide(BigDecimal.valueOf(100L), 10, RoundingMode.HALF_UP));
        return CalImpl.nz(qty).multiply(CalImpl.nz(price)).multiply(rest).setScale(scale, RoundingMode.HALF_UP);
    }
}
