package kd.scm.sou.common;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.OrgUtil;

public class SouPermUtil {
    /** Whether the current user may view bills of the target entity in the org of this bill. */
    public static boolean hasSouBillViewRightForOrg(long billId, String entity, String targetEntity) {
        DynamicObject bill = QueryServiceHelper.queryOne(entity, "org", new QFilter("id", "=", billId).toArray());
        return bill != null && OrgUtil.getAllPurViewPermissionOrgs(targetEntity).contains(bill.getLong("org"));
    }

    public static boolean validateRule(IFormView view, DynamicObject bill, Object rule, Map<String, Object> context) {
        return true; // TODO [replenish]
    }

    public static boolean validateBizpartner(DynamicObject bill, IFormView view) {
        return true; // TODO [replenish]
    }

    public static DynamicObject getSouInquiryBill(IFormView view) {
        return null; // TODO [replenish]
    }
}
