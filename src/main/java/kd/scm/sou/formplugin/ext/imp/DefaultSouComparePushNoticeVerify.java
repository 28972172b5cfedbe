/*
 * Checks whether a notice may be pushed for an inquiry bill number. A missing inquiry, or one
 * whose business-flow tracker already lists a sou_notice target, yields a localized message.
 * Passing both checks yields an empty string.
 */
package kd.scm.sou.formplugin.ext.imp;

import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.sdk.scm.sou.extpoint.ISouComparePushNoticeVerify;

/** The default check: the inquiry must exist and have no notice pushed from it yet. */
public class DefaultSouComparePushNoticeVerify implements ISouComparePushNoticeVerify {
    @Override
    public String validatePushNotice(String inquiryBillNo) {
        // Only the id is fetched, and it serves solely as the source key for the tracker lookup
        // below.
        DynamicObject inquiry = QueryServiceHelper.queryOne("sou_inquiry", "id",
                new QFilter[] {new QFilter("billno", "=", inquiryBillNo)});
        if (inquiry == null) {
            return ResManager.loadKDString("询价单不存在，不能推送公告。", "DefaultSouComparePushNoticeVerify_0",
                    "scm-sou-formplugin", new Object[0]);
        }
        Map<String, HashSet<Long>> targets = BFTrackerServiceHelper.findTargetBills("sou_inquiry",
                new Long[] {inquiry.getLong("id")});
        // Any link to sou_notice blocks the push, however many notices it holds.
        if (targets.containsKey("sou_notice")) {
            return ResManager.loadKDString("询价单已推送公告，不能重复推送。", "DefaultSouComparePushNoticeVerify_1",
                    "scm-sou-formplugin", new Object[0]);
        }
        return "";
    }
}
