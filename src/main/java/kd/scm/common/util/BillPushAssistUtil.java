package kd.scm.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.scm.quo.extpoint.IQuoInquiryVerify;

/** Helpers of bills made from a source bill. */
public class BillPushAssistUtil {
    /**
     * Turns info from the source inquiry (billno srcBillNo) into the quotes: the quote's turns is
     * its supplier's highest turn on the inquiry (else the inquiry's turns); each row takes the
     * newest turn of its inquiry material row (srcentryid), and a row asked in this turn gets it
     * as its quote turn (quoturns).
     */
    public static void processTurnsCountInfo(String srcEntity, DynamicObject[] bills, String srcBillNo, List<Long> supplierIds) {
        DynamicObject[] inquiries = BusinessDataServiceHelper.load(srcEntity, "turns,materialentry.newestturns,entryentity.entryturns",
                new QFilter("billno", "=", srcBillNo).toArray());
        if (inquiries.length == 0) {
            return;
        }
        Map<String, DynamicObject> maxEntries = new HashMap<>();
        new IQuoInquiryVerify() {}.getQuoMaxEntry(inquiries[0], supplierIds, maxEntries);
        Map<String, String> newestTurns = new HashMap<>();
        inquiries[0].getDynamicObjectCollection("materialentry").forEach(r -> newestTurns.put(r.getString("id"), r.getString("newestturns")));
        for (DynamicObject bill : bills) {
            DynamicObject supplierRow = maxEntries.get(bill.getString("supplier_id"));
            String turns = supplierRow == null ? inquiries[0].getString("turns") : supplierRow.getString("entryturns");
            bill.set("turns", turns);
            for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                String newest = newestTurns.get(row.getString("srcentryid"));
                if (newest != null) {
                    row.set("newestturns", newest);
                }
                if (turns.equals(row.getString("newestturns"))) {
                    row.set("quoturns", turns);
                }
            }
        }
    }
}
