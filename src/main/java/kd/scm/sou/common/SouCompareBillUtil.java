/*
 * Turns a compare bill's adopted supplier rows into purchase orders. Quote rows are marked adopted
 * when their supplier appears on a material row, with that supplier's converted tax amounts
 * totalled. Before orders are generated, bills are checked for audited status, pending rows and an
 * available conversion rule. Generation groups pending rows by supplier and currency into new
 * orders, saves them, links them to the bill and writes each order's bill no back on its rows.
 * orderRows is the shared definition of a pending row, so a row ordered once is skipped by later
 * checks and runs.
 */
package kd.scm.sou.common;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.cal.MultCurrencyCalImpl;

/** The compare bill's quotes, adoption and purchase orders. */
public class SouCompareBillUtil {
    private static final String ORDER = "pur_order";
    /**
     * Copied by name from each material row onto its order line, so both entities must carry these
     * fields.
     */
    private static final String[] ORDER_ROW_FIELDS = {"material", "unit", "qty", "price", "taxprice", "taxrate",
            "amount", "taxamount"};

    /** Opens the bill of the entity by its id, else by its bill no; nothing without an entity. */
    public static void showBillForm(Object billNo, String entityKey, Long id, IFormView view) {
        if (entityKey == null) {
            return;
        }
        // With an id given, no query is made; otherwise the bill no is looked up, and a missing
        // bill opens nothing.
        Object pk = id;
        if (pk == null) {
            DynamicObject bill = QueryServiceHelper.queryOne(entityKey, "id",
                    new QFilter[] {new QFilter("billno", "=", billNo)});
            if (bill == null) {
                return;
            }
            pk = bill.get("id");
        }
        OpenFormUtil.openBillPage(view, entityKey, pk, BillOperationStatus.VIEW, ShowType.MainNewTabPage, null, null);
    }

    /**
     * Each quote row is adopted when its supplier is on a material row; its adopted tax amount is
     * the sum of those rows' tax amounts in the bill's currency.
     */
    public static void setAdoptInfo(DynamicObjectCollection materialRows, DynamicObjectCollection quoteRows) {
        DynamicObject curr = materialRows.getParent().getDynamicObject("curr");
        // Without a currency on the bill, converted sums are rounded to 2 decimals.
        int scale = curr == null ? 2 : curr.getInt("amtprecision");
        for (DynamicObject quote : quoteRows) {
            long supplier = quote.getLong("entrysupplier_id");
            boolean adopt = false;
            BigDecimal sum = BigDecimal.ZERO;
            for (DynamicObject row : materialRows) {
                // A quote row without a supplier (id 0) is never adopted and keeps a zero sum. For
                // example, supplier 5 on two material rows with tax amounts 100 and 50 gives adopt
                // true and 150, each amount converted by its own row's rate.
                if (supplier != 0L && row.getLong("supplier_id") == supplier) {
                    adopt = true;
                    sum = sum.add(MultCurrencyCalImpl.convertByExrate(row.getBigDecimal("taxamount"),
                            row.getBigDecimal("exrate"), scale, row.getString("entryquotation")));
                }
            }
            // Set on every quote row, so a row whose supplier is no longer on any material row is
            // reset to not adopted.
            quote.set("isadopt", adopt);
            quote.set("adopttaxamount", sum);
        }
    }

    /**
     * Whether orders may be generated: audited bills with adopted rows not yet ordered, and a
     * conversion rule; botp is "" for a single rule, else the rules to choose from.
     */
    public static Map<String, Object> verifyEASOrder(DynamicObject[] bills) {
        Map<String, Object> result = new HashMap<>();
        // Starts as a failure; succed becomes true only after every bill and the rule lookup pass.
        result.put("succed", "false");
        result.put("title", ResManager.loadKDString("生成订单失败", "SouCompareBillUtil_0", "scm-sou-formplugin", new Object[0]));
        for (DynamicObject bill : bills) {
            String message = null;
            // Only status C passes; its message names this as the audit check.
            if (!"C".equals(bill.getString("billstatus"))) {
                message = ResManager.loadKDString("单据未审核，不能生成订单。", "SouCompareBillUtil_1", "scm-sou-formplugin", new Object[0]);
            } else if (orderRows(bill).isEmpty()) {
                message = ResManager.loadKDString("没有可生成订单的已采纳分录。", "SouCompareBillUtil_2", "scm-sou-formplugin", new Object[0]);
            }
            if (message != null) {
                // The first failing bill ends the check with a message such as CB-001:<text>, and
                // later bills are not examined.
                result.put("message", bill.getString("billno") + ":" + message);
                return result;
            }
        }
        // Rules are looked up once for all bills together, only after every bill passed.
        List<Object> rules = getOrderRules(bills);
        if (rules.isEmpty()) {
            result.put("message", ResManager.loadKDString("很抱歉，没有查询到可用的转换规则。", "SouCompareBillUtil_3", "scm-sou-formplugin", new Object[0]));
            return result;
        }
        result.put("succed", "true");
        // An empty string tells the caller the single rule applies; with several rules, the list
        // is returned for a choice.
        result.put("botp", rules.size() == 1 ? "" : rules);
        return result;
    }

    /**
     * Generates one purchase order per supplier and currency from the adopted rows not yet
     * ordered, when the rule of this number (or a single one) is stored; writes the order nos back
     * on the rows, stores and links the orders. Gives title and message.
     */
    public static Map<String, Object> toMultOrder(DynamicObject[] bills, String ruleNumber) {
        Map<String, Object> result = new HashMap<>();
        List<Object> rules = getOrderRules(bills);
        // Without a number, exactly one rule must exist; with one, some rule's number must equal
        // it. Two rules and no number fail here.
        if (ruleNumber == null ? rules.size() != 1
                : rules.stream().noneMatch(rule -> ruleNumber.equals(((Map<?, ?>) rule).get("number")))) {
            result.put("title", ResManager.loadKDString("单据生成失败", "SouCompareBillUtil_4", "scm-sou-formplugin", new Object[0]));
            result.put("message", ResManager.loadKDString("很抱歉，没有查询到可用的转换规则。", "SouCompareBillUtil_3", "scm-sou-formplugin", new Object[0]));
            return result;
        }
        List<String> billnos = new ArrayList<>();
        for (DynamicObject bill : bills) {
            Map<String, DynamicObject> orders = new LinkedHashMap<>();
            // Counts orders already made from this bill so new bill nos continue the sequence:
            // with 2 existing, the first new order is CB-001-3 and the next CB-001-4.
            int made = QueryServiceHelper.query(ORDER, "id", new QFilter("srcbillno", "=", bill.getString("billno")).toArray()).size();
            for (DynamicObject row : orderRows(bill)) {
                // One order per supplier id and currency id pair, such as "5/1". orders.size() is
                // read before the new order is added, and the LinkedHashMap keeps numbering in row
                // order.
                DynamicObject order = orders.computeIfAbsent(row.getLong("supplier_id") + "/" + row.getLong("quotecurr_id"),
                        k -> newOrder(bill, row, made + orders.size() + 1));
                DynamicObject line = order.getDynamicObjectCollection("billentry").addNew();
                for (String field : ORDER_ROW_FIELDS) {
                    line.set(field, row.get(field));
                }
                // Writing the order no on the row makes orderRows skip it, so a second run does
                // not order it again.
                row.set("pobillno", order.getString("billno"));
            }
            // Orders are saved before linking because the links use their primary keys.
            SaveServiceHelper.save(orders.values().toArray(new DynamicObject[0]));
            for (DynamicObject order : orders.values()) {
                BFTrackerServiceHelper.saveLink(bill.getDataEntityType().getName(), (Long) bill.getPkValue(), ORDER,
                        (Long) order.getPkValue());
                billnos.add(order.getString("billno"));
            }
            // The bill is saved last so its rows keep the order nos written above.
            SaveServiceHelper.save(new DynamicObject[] {bill});
        }
        result.put("title", ResManager.loadKDString("单据生成成功", "SouCompareBillUtil_5", "scm-sou-formplugin", new Object[0]));
        result.put("message", ResManager.loadKDString("已生成采购订单：", "SouCompareBillUtil_6", "scm-sou-formplugin", new Object[0])
                + String.join(",", billnos));
        return result;
    }

    private static DynamicObject newOrder(DynamicObject bill, DynamicObject row, int index) {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject(ORDER);
        // The source bill no plus a running index.
        order.set("billno", bill.getString("billno") + "-" + index);
        order.set("billstatus", "A");
        order.set("srcbillno", bill.getString("billno"));
        order.set("org", bill.get("org"));
        order.set("supplier", row.get("supplier"));
        order.set("curr", row.get("quotecurr"));
        return order;
    }

    /** Rows with an adopted supplier and no order no yet. */
    private static List<DynamicObject> orderRows(DynamicObject bill) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
            // Pending means a supplier is set and no order no is written yet.
            if (row.getLong("supplier_id") != 0L && StringUtils.isBlank(row.getString("pobillno"))) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** The conversion rules from the bills to purchase orders, as {number, name}. */
    private static List<Object> getOrderRules(DynamicObject[] bills) {
        String rules = SouBidBillUtil.getBotpRule(bills, "order");
        // No rule string gives an empty list; otherwise the JSON array is parsed, and toMultOrder
        // reads each element as a map with a number key.
        return rules == null ? new ArrayList<>() : JSONArray.parseArray(rules);
    }
}
