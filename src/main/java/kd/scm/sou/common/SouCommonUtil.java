package kd.scm.sou.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;

public class SouCommonUtil {
    public static void traceDowOrder(Object[] billIds, IFormView view) {
        // TODO [compare]
    }

    public static void dealQuoteSupplier(DynamicObject inquiry, DynamicObjectCollection suppliers, String turns, int days) {
        // TODO [replenish]
    }
}
