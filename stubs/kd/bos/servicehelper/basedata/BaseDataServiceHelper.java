// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;

public class BaseDataServiceHelper {
    public static BigDecimal getDesmuCount(Long materialId, Long srcUnitId, BigDecimal qty, Long desUnitId) {
        return null; // TODO [bidbill]
    }
}
