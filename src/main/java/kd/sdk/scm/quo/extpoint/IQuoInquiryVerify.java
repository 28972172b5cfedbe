package kd.sdk.scm.quo.extpoint;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/** Extension point of the checks of an inquiry for quoting. */
public interface IQuoInquiryVerify {
    /**
     * Puts, under each given supplier's id as text, its supplier row (entryentity) of the
     * inquiry with the highest turn (entryturns); the first such row wins a tie.
     */
    default void getQuoMaxEntry(DynamicObject inquiry, List<Long> supplierIds, Map<String, DynamicObject> entryTurnsMap) {
        for (DynamicObject row : inquiry.getDynamicObjectCollection("entryentity")) {
            Long supplierId = row.getLong("supplier_id");
            DynamicObject max = entryTurnsMap.get(String.valueOf(supplierId));
            if (supplierIds.contains(supplierId) && (max == null || row.getLong("entryturns") > max.getLong("entryturns"))) {
                entryTurnsMap.put(String.valueOf(supplierId), row);
            }
        }
    }
}
