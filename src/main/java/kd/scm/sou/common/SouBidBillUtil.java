package kd.scm.sou.common;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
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
import kd.scm.common.enums.TaxTypeEnum;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.JacksonJsonUtil;
import kd.scm.common.util.cal.CalculateUtils;

public class SouBidBillUtil {
    /** The form of the bid date dialog. */
    public static final String ALERT_DATE_FORM = "sou_bidalertdate";
    /** The bid hall form. */
    public static final String BID_HALL_FORM = "sou_bidhall";
    /** The conversion rules: number, name, source and target entity. */
    private static final String RULE = "botp_convertrule";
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
     * The conversion rules (botp_convertrule) from the bills' entity to pur_&lt;toBillType&gt;, as a
     * JSON array of {number, name}; null when there is none.
     */
    public static String getBotpRule(DynamicObject[] bills, String toBillType) {
        if (bills.length == 0) {
            return null;
        }
        QFilter filter = new QFilter("source", "=", bills[0].getDataEntityType().getName())
                .and("target", "=", "pur_" + toBillType);
        DynamicObjectCollection rules = QueryServiceHelper.query(RULE, "number,name", filter.toArray(), "number");
        List<Map<String, Object>> list = new ArrayList<>();
        rules.forEach(rule -> {
            Map<String, Object> map = new LinkedHashMap<>(2);
            map.put("number", rule.getString("number"));
            map.put("name", rule.getString("name"));
            list.add(map);
        });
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

    /**
     * Confirms the winning quotes on the bid bill: each material row takes, of every supplier's
     * latest quote on it, the lowest price (tax-exclusive for tax type "2", else tax-inclusive) as
     * its win prices; the bill gets the sum of the winning amounts (bidamount), the number of
     * suppliers that quoted (bidnum) and the supplier winning most rows (the earlier row on a tie).
     * Stored when save is true.
     */
    public static void confirmBidEntryQuote(DynamicObject bidBill, boolean save) {
        String priceField = TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(bidBill.getString("taxtype"))
                ? "quoteprice" : "quotetaxprice";
        Map<String, DynamicObject> latest = new LinkedHashMap<>();
        Map<Long, Integer> wins = new LinkedHashMap<>();
        for (DynamicObject quote : bidBill.getDynamicObjectCollection("quoentry")) {
            String key = quote.getString("materialrowid") + "/" + quote.getLong("quotesupplier_id");
            DynamicObject old = latest.get(key);
            if (quote.getDate("quotedate") != null
                    && (old == null || quote.getDate("quotedate").after(old.getDate("quotedate")))) {
                latest.put(key, quote);
            }
            wins.put(quote.getLong("quotesupplier_id"), 0);
        }
        BigDecimal bidAmount = BigDecimal.ZERO;
        long winner = 0L;
        for (DynamicObject row : bidBill.getDynamicObjectCollection("materialentry")) {
            DynamicObject win = null;
            for (DynamicObject quote : latest.values()) {
                if (quote.getString("materialrowid").equals(String.valueOf(row.getPkValue()))
                        && (win == null || quote.getBigDecimal(priceField).compareTo(win.getBigDecimal(priceField)) < 0)) {
                    win = quote;
                }
            }
            if (win != null) {
                row.set("winprice", win.getBigDecimal("quoteprice"));
                row.set("wintaxprice", win.getBigDecimal("quotetaxprice"));
                bidAmount = bidAmount.add(win.getBigDecimal("quoteamount"));
                long supplier = win.getLong("quotesupplier_id");
                if (wins.merge(supplier, 1, Integer::sum) > wins.getOrDefault(winner, 0)) {
                    winner = supplier;
                }
            }
        }
        bidBill.set("bidamount", bidAmount);
        bidBill.set("bidnum", wins.size());
        bidBill.set("supplier_id", winner);
        if (save) {
            SaveServiceHelper.save(new DynamicObject[] {bidBill});
        }
    }
}
