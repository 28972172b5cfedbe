/*
 * Tests the compare bill form on bill 300: supplier price columns converted from each quote
 * currency, toolbar and column visibility, row edits, supplier F7 filters, hyperlinks, the
 * push-notice check, downstream order and contract operations, tracing, and adoption by four
 * rules. Each test reloads compare.json and fixes the host's current time, so lookups that depend
 * on the date, such as the last win price within two years, repeat exactly. Fixture changes go
 * through Db before the form opens, because the plugin reads configurations, statuses and quotes
 * while opening. Assertions read the form log, the model, or the bill re-read from Db once an
 * operation has saved it.
 */
package kd.scm.sou.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.scm.sou.extpoint.ISouComparePushNoticeVerify;
import standin.Db;
import standin.FormRun;
import standin.Host;

/**
 * Compare bill XBJ-1 of inquiry XJ-1: suppliers 甲 (CNY), 乙 (EUR, rate divides) and
 * 丙 (USD, rate multiplies) quoted both rows; 甲 and 丙 adopted. 乙 last won in XBJ-0; its quote bill no
 * is blank on the bill. 丁's quote is not audited.
 */
class CompareBillTest {
    @BeforeEach
    void setUp() {
        Db.reset();
        Db.load("compare.json");
        // The last-win lookup measures its two-year window back from this time.
        Host.setNow(BidBillDatesTest.date("2026-06-02 09:00"));
    }

    @AfterEach
    void tearDown() {
        // Clears the verifier registered by the push-notice test so that other tests run the
        // default check.
        Host.registerExtension("SCM_SOU_COMPARE_PUSHNOTICE", null);
    }

    private static FormRun open() {
        return Host.open("sou_compare", 300L, null);
    }

    /**
     * Joins one field of every entry row with commas, in row order.
     */
    private static String col(FormRun run, String entry, String field) {
        List<String> values = new ArrayList<>();
        run.getModel().getEntryEntity(entry).forEach(r -> values.add(r.getString(field)));
        return String.join(",", values);
    }

    /**
     * Loads, changes and saves one field so that the next open of the form sees it.
     */
    private static void save(String entity, long id, String field, Object value) {
        DynamicObject o = Db.get(entity, id);
        o.set(field, value);
        Db.save(o);
    }

    @Test
    void openShowsSupplierColumnsWithConvertedPrices() {
        // Even with price precision 0 on currencies 2 and 3, the converted columns below show two
        // decimals.
        save("bd_currency", 2L, "priceprecision", 0);
        save("bd_currency", 3L, "priceprecision", 0);
        // Auditing 丁's quote 204 adds a fourth quote bill number, but no fourth supplier column
        // appears.
        save("sou_quote", 204L, "billstatus", "C");
        DynamicObject bill = Db.get("sou_compare", 300L);
        bill.getDynamicObjectCollection("quoentry").addNew().set("entrysupplier", 14L);
        Db.save(bill);
        FormRun run = open();
        assertTrue(run.log().containsAll(List.of("visible false: bar_pusheas", "visible true: baritemap",
                "visible true: adoptamount1", "visible true: adopttaxamount", "caption: supquote1 甲", "caption: supquote2 乙",
                "caption: supquote3 丙", "attachments: inquiryattachpanel [{id=61, name=spec.pdf, url=/f/1, size=9}]")), run.log().toString());
        // 甲 is unconverted. 乙's EUR prices are divided by its rate, e.g. 13.75 / 0.125 = 110.00,
        // and 丙's USD prices are multiplied, e.g. 7.15 × 7 = 50.05.
        assertEquals("113.00,56.50", col(run, "materialentry", "supquote1"));
        assertEquals("110.00,58.00", col(run, "materialentry", "supquote2"));
        assertEquals("115.50,50.05", col(run, "materialentry", "supquote3"));
        assertEquals("BJ-C,BJ-A,BJ-B,BJ-D", col(run, "quoentry", "quobillno"));
        // With nothing pushed, the push result reads "0".
        assertEquals("0", run.getModel().getValue("pushresult"));
        // With all three suppliers quoting, no supplier column is hidden and the audit buttons are
        // not touched.
        assertFalse(run.log().stream().anyMatch(l -> l.startsWith("visible false: supquote") || l.contains("bar_audit")));
    }

    @Test
    void configurationsOrdersAndFewerSuppliersHideItemsAndColumns() {
        // Enabled EAS and CQ API configurations, together with the order number, the pushed status
        // and the non-total inquiry below, turn on push to EAS and hide the listed items and
        // columns.
        for (String number : new String[] {"EAS", "CQ"}) {
            DynamicObject config = BusinessDataServiceHelper.newDynamicObject("scm_apiconfig");
            config.set("number", number);
            config.set("enable", "1");
            Db.save(config);
        }
        DynamicObject bill = Db.get("sou_compare", 300L);
        bill.getDynamicObjectCollection("materialentry").get(0).set("pobillno", "PO-1");
        bill.set("pushresult", "1");
        Db.save(bill);
        save("sou_inquiry", 100L, "totalinquiry", false);
        // Without 乙's quote 202, only two suppliers remain, so 丙 moves into the second column and
        // the third column is hidden.
        Db.delete("sou_quote", 202L);
        FormRun run = open();
        assertTrue(run.log().containsAll(List.of("visible true: bar_pusheas", "visible false: baritemap", "visible false: pcbillno",
                "visible false: tocontract", "visible false: pobillno", "visible false: adoptamount1",
                "visible false: bar_audit,bar_unaudit", "caption: supquote2 丙", "visible false: supquote3")), run.log().toString());
        assertEquals("115.50,50.05", col(run, "materialentry", "supquote2"));
        assertEquals("1", run.getModel().getValue("pushresult"));
    }

    @ParameterizedTest
    @CsvSource({"2026-06-02 09:00, 110.00, 290", "2027-11-01 09:00, 0, "})
    void supplierChangeCopiesQuoteAndLastWinPriceOfTwoYears(String now, BigDecimal lastWin, String lastBill) {
        Host.setNow(BidBillDatesTest.date(now));
        // Choosing 乙 on row 0 copies its quote 202 entry 2021, currency 3, rate 0.125 and indirect
        // quotation flag 1 into the row.
        FormRun run = open().set("supplier", 12L, 0);
        DynamicObject row = run.getModel().getEntryRowEntity("materialentry", 0);
        assertEquals("202/2021/3/0.125/1", row.getString("srcbillid") + "/" + row.get("srcentryid") + "/" + row.get("quotecurr_id")
                + "/" + row.get("exrate") + "/" + row.get("entryquotation"));
        assertEquals("137.50/110.00", row.get("taxamount") + "/" + row.get("includeunittax"));
        // The sum is 1100.00 for 乙's adopted row 1 plus 500.50 for 丙's row 2.
        assertEquals(new BigDecimal("1600.50"), run.getModel().getValue("sumtaxamount"));
        assertEquals(0, lastWin.compareTo(row.getBigDecimal("lastwinprice")));
        assertEquals(lastBill == null ? "" : lastBill, row.getString("lastwinbillid"));
        assertEquals("true,false,true", col(run, "quoentry", "isadopt"));
    }

    @Test
    void qtyChangeGivesBaseQtyAndTaxAmountChangeRefreshesAdoption() {
        // Quantity 5 gives base quantity 60, a unit factor of 12 for this material.
        FormRun run = open().set("qty", 5, 0);
        assertEquals(new BigDecimal(60), run.getModel().getValue("basicqty", 0));
        // Raising row 0's tax amount to 2000 recomputes which quote rows are adopted and their
        // adopted amounts.
        run.set("taxamount", 2000, 0);
        assertEquals("true,true,false", col(run, "quoentry", "isadopt"));
        assertEquals("500.50,2000.00,0", col(run, "quoentry", "adopttaxamount"));
        assertTrue(run.getModel().isDataChanged());
    }

    @Test
    void supplierF7OffersSuppliersWithValidQuoteOnTheRow() {
        DynamicObject quote = Db.get("sou_quote", 202L);
        // A zero tax price makes 乙's first row an invalid quote, so supplier 12 leaves row 0's F7
        // filter but stays in row 1's.
        quote.getDynamicObjectCollection("materialentry").get(0).set("taxprice", 0);
        Db.save(quote);
        FormRun run = open();
        assertEquals("[11, 13]", run.f7("supplier", 0).getListFilterParameter().getQFilters().get(0).getValue().toString());
        assertEquals("[11, 12, 13]", run.f7("supplier", 1).getListFilterParameter().getQFilters().get(0).getValue().toString());
        // Choosing a supplier on the row does not narrow the suppliers offered there.
        run.set("supplier", 13L, 0);
        assertEquals("[11, 13]", run.f7("supplier", 0).getListFilterParameter().getQFilters().get(0).getValue().toString());
    }

    @Test
    void linksOpenQuoteByIdOrBillNoAndLastWinBill() {
        // Each quote bill number link opens that quote in a child form.
        FormRun run = open().hyperlink("quoentry", "quobillno", 1);
        assertEquals(201L, run.child().getModel().getDataEntity().getPkValue());
        assertEquals(202L, run.hyperlink("quoentry", "quobillno", 2).child().getModel().getDataEntity().getPkValue());
        // With 乙 chosen, the last win price link opens bill 290; switching to 丙, who has no win in
        // range, clears both the price and the bill id.
        run.set("supplier", 12L, 0).hyperlink("materialentry", "lastwinprice", 0);
        assertEquals(290L, run.child().getModel().getDataEntity().getPkValue());
        run.set("supplier", 13L, 0);
        assertEquals("0/", run.getModel().getValue("lastwinprice", 0) + "/" + run.getModel().getValue("lastwinbillid", 0));
    }

    @Test
    void compareToolAndQuoteDetailOpen() {
        FormRun run = open().operate("comparetool").operate("quotedetail");
        assertTrue(run.log().containsAll(List.of("showForm: sou_comparetool {bidBillId=300}",
                "showForm: sou_quoteinfo_detail {billId=300, inquiryno=XJ-1}")), run.log().toString());
    }

    @Test
    void pushNoticeVerifiedByDefaultOrRegisteredVerifier() {
        FormRun run = open();
        // The first push passes. Once inquiry 100 is linked to notice 5, the default check refuses
        // it; a registered verifier then refuses with its own message, built from the inquiry
        // number XJ-1.
        assertTrue(run.invokeOperation("push1").isSuccess());
        Db.link("sou_inquiry", 100L, "sou_notice", 5L);
        assertFalse(run.invokeOperation("push1").isSuccess());
        Host.registerExtension("SCM_SOU_COMPARE_PUSHNOTICE", (ISouComparePushNoticeVerify) no -> "不推送" + no);
        assertFalse(run.invokeOperation("push1").isSuccess());
        assertEquals(List.of("message: 询价单已推送公告，不能重复推送。", "message: 不推送XJ-1"),
                run.log().subList(run.log().size() - 2, run.log().size()));
    }

    @Test
    void downstreamOperationsRefusedOnceInquiryEnded() {
        save("sou_inquiry", 100L, "bizstatus", "E");
        FormRun run = open();
        // Each of the four operations is refused with the same message, and no order is created.
        for (String op : new String[] {"toeasorder", "tocontract", "updateappr", "updateSupp"}) {
            assertFalse(run.invokeOperation(op).isSuccess(), op);
            assertEquals("message: 该询价单已经终止，不允许生成下游单据。", run.log().get(run.log().size() - 1));
        }
        assertTrue(Db.all("pur_order").isEmpty());
    }

    @Test
    void potentialSupplierRefusesDownstreamAndSubmitAsksFirst() {
        // Supplier status 22 makes 丙, the supplier of row 2, a potential supplier.
        save("bd_supplier", 13L, "supplier_status", 22L);
        FormRun run = open().click("toorder", "toeasorder");
        assertEquals("error: XBJ-1:物料分录第2行供应商为潜在供应商，认证为正式供应商才能关联下游单据。", run.log().get(run.log().size() - 1));
        assertTrue(Db.all("pur_order").isEmpty());
        run.click("bar_submit", "submit");
        assertTrue(run.log().get(run.log().size() - 1).startsWith("confirm: XBJ-1:物料分录第2行供应商为潜在供应商"));
        // While the confirmation is open, the bill keeps status C; only the Yes answer submits it.
        assertEquals("C", Db.get("sou_compare", 300L).getString("billstatus"));
        run.answer(MessageBoxResult.Yes);
        assertEquals("B", Db.get("sou_compare", 300L).getString("billstatus"));
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "|error: 没有“报价查询”的“查询”权限。，没有“询价单”的“查询”权限。",
        "sou_quote|showForm: sou_lookuptracker {param={sou_quote=[201, 202, 203, 204]}, permMsg=没有“询价单”的“查询”权限。}",
        "sou_quote,sou_inquiry|showForm: sou_lookuptracker {param={sou_quote=[201, 202, 203, 204], sou_inquiry=[100]}}"})
    void traceUpShowsWhatTheUserMayView(String entities, String shown) {
        // A null cell grants nothing; each entity listed gets a view right for user 1 in org 1.
        for (String entity : entities == null ? new String[0] : entities.split(",")) {
            DynamicObject right = BusinessDataServiceHelper.newDynamicObject("perm_userright");
            right.set("user", 1L);
            right.set("entity", entity);
            right.set("org", 1L);
            right.set("permitem", "view");
            Db.save(right);
        }
        List<String> log = open().operate("mytrackup").log();
        // The tracker opens with only the entities the user may view and lists missing rights in
        // permMsg; with no rights at all it shows an error and opens nothing.
        assertEquals(shown, log.get(log.size() - 2));
    }

    @Test
    void toOrderGeneratesStoresAndLinksOrdersOnce() {
        // Deleting rule 52 leaves one conversion rule, so orders are made without a rule chooser.
        Db.delete("botp_convertrule", 52L);
        FormRun run = open().operate("toeasorder");
        assertTrue(run.log().contains("message: 单据生成成功: 已生成采购订单：XBJ-1-1,XBJ-1-2"), run.log().toString());
        assertEquals("XBJ-1-1,XBJ-1-2", col(run, "materialentry", "pobillno"));
        List<String> orders = new ArrayList<>();
        for (DynamicObject o : Db.all("pur_order")) {
            orders.add(o.getString("billno") + "/" + o.getString("supplier.name") + "/" + o.getString("curr.number") + "/"
                    + o.getDynamicObjectCollection("billentry").get(0).get("taxamount"));
        }
        // One order per adopted supplier, numbered from the bill number. 丙's order stays in USD
        // with its unconverted amount.
        assertEquals(List.of("XBJ-1-1/甲/CNY/1130", "XBJ-1-2/丙/USD/71.5"), orders);
        run.operate("traceorder");
        assertTrue(run.log().get(run.log().size() - 2).matches("showForm: sou_lookuptracker \\{param=\\{pur_order=\\[\\d+, \\d+]}}"));
        // A second run finds no adopted rows left without an order.
        run.operate("toeasorder");
        assertEquals("message: 生成订单失败: XBJ-1:没有可生成订单的已采纳分录。", run.log().get(run.log().size() - 2));
    }

    @Test
    void toOrderWithSeveralRulesGeneratesByTheChosenRule() {
        FormRun run = open().operate("toeasorder");
        assertTrue(run.log().contains("showForm: pur_botp_list {pkstr=300, rules=[{\"number\":\"R1\",\"name\":\"标准采购\"},{\"number\":\"R2\",\"name\":\"寄售\"}], "
                + "tobilltype=order}"), run.log().toString());
        // Closing the chooser with R2 generates the same two orders as the single-rule case.
        run.closeChild(Map.of("rule", "R2"));
        assertEquals(2, Db.all("pur_order").size());
        assertEquals("XBJ-1-1,XBJ-1-2", col(run, "materialentry", "pobillno"));
    }

    @Test
    void traceOrderShowsLinkedOrdersElseTip() {
        FormRun run = open().operate("traceorder");
        assertEquals("tip: 没有下游订单。", run.log().get(run.log().size() - 2));
        Db.link("sou_compare", 300L, "pur_order", 900L);
        run.operate("traceorder");
        assertEquals("showForm: sou_lookuptracker {param={pur_order=[900]}}", run.log().get(run.log().size() - 2));
    }

    @Test
    void adoptRebuildsAndStoresEntriesByRule() {
        // Lowest tax price wins. On row 1, 乙's 110 is below 113 and 115.50; on row 2, 丙's 50.05 is
        // below 56.50 and 58.00. The rows are rebuilt from the winners' quote rows and saved.
        FormRun run = open().operate("adopttaxprice");
        DynamicObject bill = Db.get("sou_compare", 300L);
        List<String> rows = new ArrayList<>();
        for (DynamicObject r : bill.getDynamicObjectCollection("materialentry")) {
            rows.add(r.getString("supplier.name") + "/" + r.get("srcbillid") + "/" + r.get("srcentryid") + "/" + r.getString("quotecurr.number")
                    + "/" + r.get("exrate") + "/" + r.get("taxprice") + "/" + r.get("taxamount"));
        }
        assertEquals(List.of("乙/202/2021/EUR/0.125/13.75/137.5", "丙/203/2032/USD/7/7.15/71.5"), rows);
        // Each quote row's adopted amount: 甲 0, 丙 1100.00, 乙 500.50. Together they make the
        // 1600.50 sum.
        assertEquals("BJ-A/false/0,BJ-B/true/1100.00,BJ-C/true/500.50", String.join(",", bill.getDynamicObjectCollection("quoentry")
                .stream().map(q -> q.get("quobillno") + "/" + q.get("isadopt") + "/" + q.get("adopttaxamount")).toList()));
        assertEquals("updateView", run.log().get(run.log().size() - 1));
        assertEquals("1600.50", bill.getString("sumtaxamount"));
    }

    @Test
    void adoptWithoutAuditedQuoteKeepsTheRows() {
        // With no audited quote, adoption leaves the rows with 甲 and 丙.
        for (long id = 201; id <= 203; id++) {
            save("sou_quote", id, "billstatus", "A");
        }
        assertEquals("甲,丙", col(open().operate("adopttaxprice"), "materialentry", "supplier.name"));
    }

    @ParameterizedTest
    @CsvSource({"adopttaxprice, '乙,丙'", "adoptprice, '甲,丙'", "adoptamount, '甲,甲'", "adopttaxamount, '丙,丙'"})
    void eachRulePicksItsWinners(String operation, String winners) {
        open().operate(operation);
        List<String> names = new ArrayList<>();
        Db.get("sou_compare", 300L).getDynamicObjectCollection("materialentry").forEach(r -> names.add(r.getString("supplier.name")));
        assertEquals(winners, String.join(",", names));
    }
}
