package kd.scm.quo.service;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.cal.Cal4MultCurrencyObj;
import kd.scm.common.util.cal.CalculateUtils;

/** The quote auto-fill service (scm/quo IQuoteAutoFillService): a supplier's last prices into new quotes. */
public class QuoteAutoFillService {
    private static final String[] FILLED = {"quotecurr", "exrate", "entryquotation", "taxrateid", "taxrate", "price", "taxprice"};

    /** The bill numbers of the inquiries that ask for auto fill (isautofillprice), each mapped to itself. */
    public Map<String, String> getAutoFillNoMap(List<DynamicObject> inquiries) {
        Map<String, String> billNos = new HashMap<>();
        inquiries.stream().filter(i -> i.getBoolean("isautofillprice")).forEach(i -> billNos.put(i.getString("billno"), i.getString("billno")));
        return billNos;
    }

    /**
     * Fills the rows of the bills whose inquiry asks for it with the supplier's last audited quote
     * of the same inquiry row (srcentryid): currency, rate, tax rate and prices; the row amounts
     * follow from its quantity and the header sums from the rows. The bills are returned.
     */
    public List<DynamicObject> autoFillLastPriceMap(List<DynamicObject> bills, Map<String, String> autoBillNoMap, Long supplierId) {
        for (DynamicObject bill : bills) {
            String inquiryNo = bill.getString("inquiryno");
            if (!autoBillNoMap.containsKey(inquiryNo)) {
                continue;
            }
            QFilter filter = new QFilter("inquiryno", "=", inquiryNo).and("supplier", "=", supplierId)
                    .and("billstatus", "=", "C").and("id", "!=", bill.getPkValue());
            Map<String, DynamicObject> last = new HashMap<>();
            for (DynamicObject row : QueryServiceHelper.query("sou_quote", "materialentry.srcentryid srcentryid,"
                    + "materialentry.quotecurr quotecurr,materialentry.exrate exrate,materialentry.entryquotation entryquotation,"
                    + "materialentry.taxrateid taxrateid,materialentry.taxrate taxrate,materialentry.price price,"
                    + "materialentry.taxprice taxprice", filter.toArray(), "id desc")) {
                last.putIfAbsent(row.getString("srcentryid"), row);
            }
            for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                DynamicObject quoted = last.get(row.getString("srcentryid"));
                if (quoted != null) {
                    for (String field : FILLED) {
                        row.set(field, quoted.get(field));
                    }
                    DynamicObject curr = row.getDynamicObject("quotecurr");
                    int scale = curr == null ? 2 : curr.getInt("amtprecision");
                    BigDecimal amount = CalculateUtils.calAmountByDiscountPercent(row.getBigDecimal("qty"), row.getBigDecimal("price"), null, scale);
                    BigDecimal taxamount = CalculateUtils.calAmountByDiscountPercent(row.getBigDecimal("qty"), row.getBigDecimal("taxprice"), null, scale);
                    row.set("amount", amount);
                    row.set("taxamount", taxamount);
                    row.set("tax", taxamount.subtract(amount));
                }
            }
            BigDecimal[] sums = new Cal4MultCurrencyObj().calAndGetSum(bill, "materialentry", "exrate", "entryquotation");
            bill.set("sumtax", sums[0]);
            bill.set("sumamount", sums[1]);
            bill.set("sumtaxamount", sums[2]);
        }
        return bills;
    }
}
