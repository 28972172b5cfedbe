// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {
    /**
     * The quantity in the destination unit, by the stored bd_measureunitconv row between the two
     * units (1 srcmuid = numerator / denominator desmuid, read either way), at the destination
     * unit's precision; zero when no row joins them.
     */
    public static BigDecimal getDesmuCount(Long materialId, Long srcUnitId, BigDecimal qty, Long desUnitId) {
        if (qty == null || srcUnitId == null || srcUnitId.equals(desUnitId)) {
            return qty;
        }
        QFilter there = new QFilter("srcmuid", "=", srcUnitId).and("desmuid", "=", desUnitId);
        QFilter back = new QFilter("srcmuid", "=", desUnitId).and("desmuid", "=", srcUnitId);
        DynamicObject conv = QueryServiceHelper.queryOne("bd_measureunitconv", "srcmuid,numerator,denominator", there.or(back).toArray());
        DynamicObject unit = QueryServiceHelper.queryOne("bd_measureunits", "precision", new QFilter("id", "=", desUnitId).toArray());
        if (conv == null || unit == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal num = conv.getBigDecimal("numerator");
        BigDecimal den = conv.getBigDecimal("denominator");
        boolean forward = srcUnitId.equals(conv.getLong("srcmuid"));
        return qty.multiply(forward ? num : den).divide(forward ? den : num, unit.getInt("precision"), RoundingMode.HALF_UP);
    }
}
