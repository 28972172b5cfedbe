package kd.scm.sou.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.JacksonJsonUtil;
import kd.scm.common.util.cal.CalculateUtils;

public class SouBidBillUtil {
    /** The form of the bid date dialog. */
    public static final String ALERT_DATE_FORM = "sou_bidalertdate";
    /** The bid hall form. */
    public static final String BID_HALL_FORM = "sou_bidhall";
    /** The conversion rules. */
    private static final String RULE = "botp_crrule";
    /** An order row's fields and the bid bill row's fields they come from. */
    private static final String[][] ORDER_ROW = {{"material", "material"}, {"unit", "unit"}, {"qty", "qty"},
        {"taxrate", "taxrate"}, {"price", "winprice"}, {"taxprice", "wintaxprice"}};

    /** Stored bills still enrolling whose enroll date has passed move to DEADLINE. */
    public static void updateBidStatus() {
        QFilter filter = new QFilter("bidstatus", "=", BidStatusEnum.ENROLMENT.getVal())
                .and("enrolldate", "<", TimeServiceHelper.now());
        DynamicObject[] bills = BusinessDataServiceHelper.load("sou_bidbill", "id,bidstatus,enrolldate", filter.toArray());
        for (DynamicObject bill : bills) {
            bill.set("bidstatus", BidStatusEnum.DEADLINE.getVal());
        }
        if (bills.length > 0) {
            SaveServiceHelper.save(bills);
        }
    }

    /** Opens the bid date dialog on the bill: its id, dates and bid status. */
    public static void bidAlertDate(IFormView view, DynamicObject bidBill, CloseCallBack closeCallBack) {
        Map<String, Object> params = new HashMap<>(8);
        params.put("billid", bidBill.getPkValue());
        for (String field : new String[] {"enrolldate", "opendate", "resultdate", "delidate1", "bidstatus"}) {
            params.put(field, bidBill.get(field));
        }
        view.showForm(BillFormUtil.assembleShowDynamicFormParam(ALERT_DATE_FORM, params, closeCallBack, ShowType.Modal));
    }

    /** Opens the bid hall on the bill: its id as bidBillId. */
    public static void openBidHall(String entity, IFormView view, DynamicObject bidBill, CloseCallBack closeCallBack) {
        Map<String, Object> params = new HashMap<>(1);
        params.put("bidBillId", bidBill.getPkValue());
        view.showForm(BillFormUtil.assembleShowDynamicFormParam(BID_HALL_FORM, params, closeCallBack, ShowType.MainNewTabPage));
    }

    /**
     * The enabled conversion rules (botp_crrule) from the bills' entity to pur_&lt;toBillType&gt;, as a
     * JSON array of {number, name}; null when there is none.
     */
    public static String getBotpRule(DynamicObject[] bills, String toBillType) {
        if (bills.length == 0) {
            return null;
        }
        QFilter filter = new QFilter("source", "=", bills[0].getDataEntityType().getName())
                .and("target", "=", "pur_" + toBillType).and("enable", "=", true);
        DynamicObjectCollection rules = QueryServiceHelper.query(RULE, "number,name", filter.toArray(), "number");
        List<Map<String, Object>> list = new ArrayList<>();
        rules.forEach(rule -> list.add(Map.of("number", rule.getString("number"), "name", rule.getString("name"))));
        return list.isEmpty() ? null : JacksonJsonUtil.toJSON(list);
    }

    /**
     * Pushes each bill into an order of the rule's target entity: org, winning supplier, currency,
     * and a row per material row at its winning prices; the orders are stored and linked to the bills.
     */
    public static void toOrder(DynamicObject[] bills, String ruleNumber, IFormView view) {
        DynamicObject rule = QueryServiceHelper.queryOne(RULE, "target", new QFilter("number", "=", ruleNumber).toArray());
        if (rule == null) {
            view.showMessage(ResManager.loadKDString("很抱歉，没有查询到可用的转换规则。", "SouBidBillUtil_1", "scm-sou-formplugin", new Object[0]));
            return;
        }
        DynamicObject[] orders = new DynamicObject[bills.length];
        for (int i = 0; i < bills.length; i++) {
            DynamicObject bill = bills[i];
            orders[i] = BusinessDataServiceHelper.newDynamicObject(rule.getString("target"));
            for (String field : new String[] {"org", "supplier", "curr"}) {
                orders[i].set(field, bill.get(field));
            }
            orders[i].set("billstatus", "A");
            orders[i].set("srcbillno", bill.getString("billno"));
            int scale = bill.getDynamicObject("curr") == null ? 2 : bill.getInt("curr.amtprecision");
            for (DynamicObject src : bill.getDynamicObjectCollection("materialentry")) {
                DynamicObject row = orders[i].getDynamicObjectCollection("billentry").addNew();
                for (String[] field : ORDER_ROW) {
                    row.set(field[0], src.get(field[1]));
                }
                row.set("amount", CalculateUtils.calAmountByDiscountPercent(row.getBigDecimal("qty"), row.getBigDecimal("price"), null, scale));
                row.set("taxamount", CalculateUtils.calAmountByDiscountPercent(row.getBigDecimal("qty"), row.getBigDecimal("taxprice"), null, scale));
            }
        }
        SaveServiceHelper.save(orders);
        for (int i = 0; i < bills.length; i++) {
            BFTrackerServiceHelper.saveLink(bills[i].getDataEntityType().getName(), (Long) bills[i].getPkValue(),
                    orders[i].getDataEntityType().getName(), (Long) orders[i].getPkValue());
        }
        view.showSuccessNotification(String.format(ResManager.loadKDString("已生成%s张采购订单。", "SouBidBillUtil_2", "scm-sou-formplugin", new Object[0]), orders.length));
    }

    public static void confirmBidEntryQuote(DynamicObject bidBill, boolean save) {
        // TODO [hall]
    }
}
