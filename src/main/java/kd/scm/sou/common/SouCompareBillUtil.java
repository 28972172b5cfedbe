package kd.scm.sou.common;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;

public class SouCompareBillUtil {
    public static void showBillForm(Object billNo, String entityKey, Long id, IFormView view) {
        // TODO [compare]
    }

    public static void setAdoptInfo(DynamicObjectCollection materialRows, DynamicObjectCollection quoteRows) {
        // TODO [compare]
    }

    public static Map<String, Object> verifyEASOrder(DynamicObject[] bills) {
        return new HashMap<>(); // TODO [compare]
    }

    public static Map<String, Object> toMultOrder(DynamicObject[] bills, String ruleNumber) {
        return new HashMap<>(); // TODO [compare]
    }
}
