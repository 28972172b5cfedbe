package kd.scm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

/** Currency conversion through the stored rates of an exchange-rate table (bd_exrate). */
public class ExchangeCurrUtil {
    /**
     * The price in the target currency at its price precision; rates are kept in the cache by
     * source currency. Without a stored rate the price is left as it is.
     */
    public static BigDecimal exchangeTaxprice(long fromCurr, long toCurr, long exRateTable, BigDecimal price,
            Map<Long, BigDecimal> rateCache) {
        if (price == null || fromCurr == toCurr) {
            return price;
        }
        BigDecimal rate = rateCache.computeIfAbsent(fromCurr, k -> getExchangeRate(fromCurr, toCurr, exRateTable));
        if (rate == null) {
            return price;
        }
        DynamicObject target = BusinessDataServiceHelper.loadSingle(toCurr, "bd_currency", "id,priceprecision");
        return price.multiply(rate).setScale(target == null ? 4 : target.getInt("priceprecision"), RoundingMode.HALF_UP);
    }

    /**
     * The newest rate in effect from one currency to the other: 1 for the same currency, the
     * inverse of the reverse rate when only that is stored, null when there is none.
     */
    public static BigDecimal getExchangeRate(long fromCurr, long toCurr, long exRateTable) {
        if (fromCurr == toCurr) {
            return BigDecimal.ONE;
        }
        BigDecimal rate = storedRate(fromCurr, toCurr, exRateTable);
        if (rate != null) {
            return rate;
        }
        rate = storedRate(toCurr, fromCurr, exRateTable);
        return rate == null || rate.signum() == 0 ? null : BigDecimal.ONE.divide(rate, 10, RoundingMode.HALF_UP);
    }

    private static BigDecimal storedRate(long fromCurr, long toCurr, long exRateTable) {
        QFilter filter = new QFilter("exratetable", "=", exRateTable).and("sourcecurr", "=", fromCurr)
                .and("targetcurr", "=", toCurr).and("effectdate", "<=", TimeServiceHelper.now());
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate", "excval", filter.toArray(), "effectdate desc");
        return rates.isEmpty() ? null : rates.get(0).getBigDecimal("excval");
    }
}
