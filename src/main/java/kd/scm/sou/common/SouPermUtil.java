package kd.scm.sou.common;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

public class SouPermUtil {
    public static boolean hasSouBillViewRightForOrg(long billId, String entity, String targetEntity) {
        return true; // TODO [bidbill]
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
