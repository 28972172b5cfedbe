package kd.scm.sou.common;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.SupInquiryStatusEnum;

import org.apache.commons.lang.time.DateUtils;

public class SouCommonUtil {
    public static void traceDowOrder(Object[] billIds, IFormView view) {
        // TODO [compare]
    }

    /**
     * Adds the chosen suppliers (rows with suppliernumber) to the inquiry's supplier entry for the
     * turn, waiting to quote until the given number of days from now.
     */
    public static void dealQuoteSupplier(DynamicObject inquiry, DynamicObjectCollection suppliers, String turns, int days) {
        DynamicObjectCollection entry = inquiry.getDynamicObjectCollection("entryentity");
        Date deadline = DateUtils.addDays(TimeServiceHelper.now(), days);
        for (DynamicObject supplier : suppliers) {
            DynamicObject row = entry.addNew();
            row.set("supplier", supplier.get("suppliernumber_id"));
            row.set("supentrystatus", SupInquiryStatusEnum.WAITQUOTE.getVal());
            row.set("entryturns", turns);
            row.set("deadline", deadline);
        }
    }
}
