package kd.scm.sou.formplugin.ext;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.util.cal.Cal4MultCurrencyObj;
import kd.scm.common.util.cal.MultCurrencyCalImpl;
import kd.scm.sou.common.SouCompareBillUtil;
import kd.scm.sou.formplugin.SouCompareAssistantBatchPlugin;

/**
 * Adoption of quotes by rule: the quote rows of an inquiry, the rule's winners per inquiry row and
 * the compare bill built from them. Prices and amounts are compared in the bill's currency.
 */
public class AdoptionModel {
    /** The quote row fields a compare row takes over, under the same name. */
    private static final String[] ROW_FIELDS = {"material", "unit", "qty", "quotecurr", "exrate", "entryquotation",
            "taxrateid", "taxrate", "price", "taxprice", "amount", "tax", "taxamount"};
    private final String formId;
    private final Rules rules = new Rules();
    private DynamicObjectCollection quotes;
    private final List<DynamicObject> adopted = new ArrayList<>();

    /** A model for the adoption of this form. */
    public AdoptionModel(String formId) {
        this.formId = formId;
    }

    /**
     * Reads the quote rows of the entity matching the {field: {operator: value}} parameters, in
     * this order, leaving out rows whose field holds its black-map value. The rule is given to
     * adoptByRule, not taken from the operation here.
     */
    public void initDataSource(String entity, Map<String, Map<String, Object>> params, String orderBy,
            Map<String, Object> blackMap, String operation) {
        List<QFilter> filters = ORMUtil.toFilters(params);
        blackMap.forEach((field, value) -> filters.add(new QFilter(field, "!=", value)));
        StringBuilder fields = new StringBuilder("id,billno,supplier,materialentry.id entryid,materialentry.srcentryid srcentryid");
        for (String field : ROW_FIELDS) {
            fields.append(",materialentry.").append(field).append(' ').append(field);
        }
        fields.append(",materialentry.delidate delidate,materialentry.deliaddr deliaddr");
        quotes = QueryServiceHelper.query(entity, fields.toString(), filters.toArray(new QFilter[0]), orderBy);
        adopted.clear();
    }

    public Rules getRule() {
        return rules;
    }

    /** The quote rows read by initDataSource. */
    public DynamicObjectCollection getQuotes() {
        return quotes;
    }

    /**
     * Adopts, for each row of the inquiry (or of these inquiry row ids), the quote row the rule
     * picks: a price rule the lowest on that row, an amount rule the row of the supplier whose
     * total over all the inquiry's rows is lowest (when no supplier quoted every row, the lowest
     * amount on each row).
     */
    public void adoptByRule(DynamicObject inquiry, String rule, Collection<?> rowIds) {
        adopted.clear();
        if (inquiry == null) {
            return;
        }
        DynamicObjectCollection rows = inquiry.getDynamicObjectCollection("materialentry");
        Map<String, List<DynamicObject>> byRow = quotes.stream()
                .collect(Collectors.groupingBy(q -> String.valueOf(q.get("srcentryid"))));
        Object winner = null;
        if (rules.isTotal(rule)) {
            Map<Object, BigDecimal> totals = new HashMap<>();
            Map<Object, Integer> counts = new HashMap<>();
            for (DynamicObject quote : quotes) {
                totals.merge(quote.get("supplier"), value(quote, rule), BigDecimal::add);
                counts.merge(quote.get("supplier"), 1, Integer::sum);
            }
            winner = totals.keySet().stream().filter(s -> counts.get(s) == rows.size())
                    .min(Comparator.comparing(totals::get)).orElse(null);
        }
        for (DynamicObject row : rows) {
            if (rowIds != null && !rowIds.contains(row.getPkValue())) {
                continue;
            }
            Object total = winner;
            byRow.getOrDefault(row.getString("id"), new ArrayList<>()).stream()
                    .filter(q -> total == null || total.equals(q.get("supplier")))
                    .min(Comparator.comparing(q -> value(q, rule))).ifPresent(adopted::add);
        }
    }

    private static BigDecimal value(DynamicObject quote, String field) {
        return MultCurrencyCalImpl.convertByExrate(quote.getBigDecimal(field), quote.getBigDecimal("exrate"), 10,
                quote.getString("entryquotation"));
    }

    /**
     * Replaces the target's material rows by the adopted quote rows and its quote rows through the
     * assistant plug-in, and sums its tax amount; gives the target, or nothing (the target left
     * as it is) when nothing was adopted.
     */
    public Object[] toTargetBill(String inquiryNo, DynamicObject target, SouCompareAssistantBatchPlugin plugin) {
        if (adopted.isEmpty()) {
            return new Object[0];
        }
        target.set("inquiryno", inquiryNo);
        DynamicObjectCollection rows = target.getDynamicObjectCollection("materialentry");
        rows.clear();
        target.getDynamicObjectCollection("quoentry").clear();
        for (DynamicObject quote : adopted) {
            DynamicObject row = rows.addNew();
            for (String field : ROW_FIELDS) {
                row.set(field, quote.get(field));
            }
            row.set("supplier", quote.get("supplier"));
            row.set("srcbillid", quote.getString("id"));
            row.set("srcentryid", quote.getString("entryid"));
            row.set("entrydelidat", quote.get("delidate"));
            row.set("entrydeliaddr", quote.get("deliaddr"));
        }
        plugin.fillQuoteEntry(target);
        SouCompareBillUtil.setAdoptInfo(rows, target.getDynamicObjectCollection("quoentry"));
        target.set("sumtaxamount",
                new Cal4MultCurrencyObj().calAndGetSum(target, "materialentry", "exrate", "entryquotation")[2]);
        return new Object[] {target};
    }

    /** The rules by operation key: the quote row field compared. */
    public class Rules {
        private final Map<String, String> byOperation = new HashMap<>();

        Rules() {
            byOperation.put("adopttaxprice", "taxprice");
            byOperation.put("adoptprice", "price");
            byOperation.put("adoptamount", "amount");
            byOperation.put("adopttaxamount", "taxamount");
        }

        public String getRule(String operation) {
            String rule = byOperation.get(operation);
            if (rule == null) {
                throw new IllegalArgumentException("no adoption rule " + operation + " on " + formId);
            }
            return rule;
        }

        /** Amount rules compare suppliers by their total. */
        boolean isTotal(String rule) {
            return rule.endsWith("amount");
        }
    }
}
