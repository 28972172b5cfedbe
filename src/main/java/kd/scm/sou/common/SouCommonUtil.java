/*
 * Supports sourcing forms in two ways. One opens the tracker page with the purchase orders found
 * downstream of a set of bills, or shows a tip when there are none. The other appends chosen
 * suppliers to an inquiry's supplier entry as rows waiting to quote in one turn, changing only the
 * inquiry object in memory.
 */
package kd.scm.sou.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scm.common.enums.SupInquiryStatusEnum;
import kd.scm.common.util.BillFormUtil;

import org.apache.commons.lang.time.DateUtils;

public class SouCommonUtil {
    /** Shows the purchase orders linked downstream of the view's bills in the tracker, else a tip. */
    public static void traceDowOrder(Object[] billIds, IFormView view) {
        // Each id is parsed from its string form, so ids must be numeric text or numbers; anything
        // else throws NumberFormatException.
        Long[] ids = Arrays.stream(billIds).map(id -> Long.valueOf(id.toString())).toArray(Long[]::new);
        Map<String, HashSet<Long>> targets = BFTrackerServiceHelper.findTargetBills(
                view.getModel().getDataEntityType().getName(), ids);
        // Removing keys through the key set drops every downstream entity except purchase orders
        // from the map itself, so the tracker gets only order ids.
        targets.keySet().retainAll(Collections.singleton("pur_order"));
        if (targets.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("没有下游订单。", "SouCommonUtil_0", "scm-sou-formplugin", new Object[0]));
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("param", targets);
        view.showForm(BillFormUtil.assembleShowDynamicFormParam("sou_lookuptracker", params, null, ShowType.MainNewTabPage));
    }

    /**
     * Adds the chosen suppliers (rows with suppliernumber) to the inquiry's supplier entry for the
     * turn, waiting to quote until the given number of days from now.
     */
    public static void dealQuoteSupplier(DynamicObject inquiry, DynamicObjectCollection suppliers, String turns, int days) {
        DynamicObjectCollection entry = inquiry.getDynamicObjectCollection("entryentity");
        // Computed once before the loop, so every row added in one call shares the same deadline;
        // days = 3 gives now plus three days, and a negative value gives a date in the past.
        Date deadline = DateUtils.addDays(TimeServiceHelper.now(), days);
        for (DynamicObject supplier : suppliers) {
            DynamicObject row = entry.addNew();
            // Only the supplier's id is copied; rows are not checked here for empty or repeated
            // suppliers.
            row.set("supplier", supplier.get("suppliernumber_id"));
            row.set("supentrystatus", SupInquiryStatusEnum.WAITQUOTE.getVal());
            row.set("entryturns", turns);
            row.set("deadline", deadline);
        }
    }
}
