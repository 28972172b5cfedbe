package kd.scm.common.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class BillPushAssistUtil {
    public static void processTurnsCountInfo(String srcEntity, DynamicObject[] bills, String srcBillNo, List<Long> supplierIds) {
        // TODO [quote]
    }
}
