package kd.scm.sou.formplugin.ext;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.sou.formplugin.SouCompareAssistantBatchPlugin;

public class AdoptionHelper {
    public static Map<String, Map<String, Object>> getQuoteDefaultParam(String inquiryNo) {
        return new HashMap<>(); // TODO [adopt]
    }

    public static DynamicObject getInquiryObjByBillNo(String inquiryNo, Object a, Object b,
            SouCompareAssistantBatchPlugin plugin, String c) {
        return null; // TODO [adopt]
    }
}
