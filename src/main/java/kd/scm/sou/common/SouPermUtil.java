package kd.scm.sou.common;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.OrgUtil;

public class SouPermUtil {
    /** Whether the current user may view bills of the target entity in the org of this bill. */
    public static boolean hasSouBillViewRightForOrg(long billId, String entity, String targetEntity) {
        DynamicObject bill = QueryServiceHelper.queryOne(entity, "org", new QFilter("id", "=", billId).toArray());
        return bill != null && OrgUtil.getAllPurViewPermissionOrgs(targetEntity).contains(bill.getLong("org"));
    }

    /** The chosen supplier rows: at least one, none empty, none repeated; else a tip and false. */
    public static boolean validateRule(IFormView view, DynamicObject bill, Object rule, Map<String, Object> context) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entrysupplier");
        String message = rows.isEmpty() ? loadText("请选择供应商。", "SouPermUtil_0") : null;
        Set<Long> chosen = new HashSet<>();
        for (int i = 0; message == null && i < rows.size(); i++) {
            long supplierId = rows.get(i).getLong("suppliernumber_id");
            if (supplierId == 0L) {
                message = MessageFormat.format(loadText("第{0}行供应商为空。", "SouPermUtil_1"), i + 1);
            } else if (!chosen.add(supplierId)) {
                message = MessageFormat.format(loadText("第{0}行供应商重复。", "SouPermUtil_2"), i + 1);
            }
        }
        return passes(view, message);
    }

    /**
     * Each chosen supplier needs a bizpartner that is neither on the inquiry the view serves nor
     * on another chosen row; else a tip and false.
     */
    public static boolean validateBizpartner(DynamicObject bill, IFormView view) {
        Set<Long> bizpartners = new HashSet<>();
        DynamicObject inquiry = getSouInquiryBill(view);
        if (inquiry != null) {
            inquiry.getDynamicObjectCollection("entryentity").forEach(row -> bizpartners.add(row.getLong("supplier.bizpartner.id")));
        }
        String message = null;
        for (DynamicObject row : bill.getDynamicObjectCollection("entrysupplier")) {
            long bizpartner = row.getLong("suppliernumber.bizpartner.id");
            if (bizpartner == 0L) {
                message = loadText("供应商{0}没有关联商务伙伴。", "SouPermUtil_3");
            } else if (!bizpartners.add(bizpartner)) {
                message = loadText("供应商{0}的商务伙伴已在询价单中。", "SouPermUtil_4");
            }
            if (message != null) {
                message = MessageFormat.format(message, row.getString("suppliernumber.name"));
                break;
            }
        }
        return passes(view, message);
    }

    /** The inquiry the view was opened for (custom parameter inquiryId), or null. */
    public static DynamicObject getSouInquiryBill(IFormView view) {
        Object inquiryId = view.getFormShowParameter().getCustomParam("inquiryId");
        return inquiryId == null ? null : BusinessDataServiceHelper.loadSingle(inquiryId, "sou_inquiry");
    }

    private static boolean passes(IFormView view, String message) {
        if (message != null) {
            view.showTipNotification(message);
        }
        return message == null;
    }

    private static String loadText(String text, String key) {
        return ResManager.loadKDString(text, key, "scm-sou-formplugin", new Object[0]);
    }
}
