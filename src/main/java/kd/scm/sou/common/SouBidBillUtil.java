package kd.scm.sou.common;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.enums.TaxTypeEnum;
import kd.scm.common.util.BillFormUtil;

public class SouBidBillUtil {
    /** The form of the bid date dialog. */
    public static final String ALERT_DATE_FORM = "sou_bidalertdate";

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

    public static void openBidHall(String entity, IFormView view, DynamicObject bidBill, CloseCallBack closeCallBack) {
        // TODO [bidbill]
    }

    public static String getBotpRule(DynamicObject[] bills, String toBillType) {
        return null; // TODO [bidbill]
    }

    public static void toOrder(DynamicObject[] bills, String ruleNumber, IFormView view) {
        // TODO [bidbill]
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
