package kd.scm.sou.formplugin.ext;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.enums.BillEntryStatusEnum;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.sou.formplugin.SouCompareAssistantBatchPlugin;

/** Finding the inquiry and its valid quotes for adoption. */
public class AdoptionHelper {
    /** The filter of the inquiry's valid quote rows: audited quotes, rows in common status. */
    public static Map<String, Map<String, Object>> getQuoteDefaultParam(String inquiryNo) {
        Map<String, Map<String, Object>> params = new HashMap<>();
        params.put("inquiryno", singleton("=", inquiryNo));
        params.put("billstatus", singleton("=", BillStatusEnum.AUDIT.getVal()));
        params.put("materialentry.entrystatus", singleton("=", BillEntryStatusEnum.COMMON.getVal()));
        return params;
    }

    private static Map<String, Object> singleton(String operator, Object value) {
        Map<String, Object> condition = new HashMap<>();
        condition.put(operator, value);
        return condition;
    }

    /**
     * The inquiry of this bill no, or null; the other arguments (select fields, a further filter,
     * the assistant plug-in and the turn) are not needed to find it here.
     */
    public static DynamicObject getInquiryObjByBillNo(String inquiryNo, String fields, QFilter filter,
            SouCompareAssistantBatchPlugin plugin, String turns) {
        DynamicObject[] inquiries = BusinessDataServiceHelper.load("sou_inquiry", fields,
                new QFilter[] {new QFilter("billno", "=", inquiryNo), filter});
        return inquiries.length == 0 ? null : inquiries[0];
    }
}
