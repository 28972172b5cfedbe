/*
 * Tests the quote form on quotes 5001 (audited) and 5002 (draft): the unaudit button, row and sum
 * recalculation in the bill currency, exchange rates for direct and indirect quotation, what
 * choosing a supplier brings in, the supplier and contact F7 filters, and batch fill across turns.
 * Each test reloads quote.json and fixes the host's current time, because quoting deadlines decide
 * which suppliers may quote. assertDec and assertSums compare decimals by value, and offered runs
 * an F7 list's filters as a real query.
 */
package kd.scm.sou.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Db;
import standin.FormRun;
import standin.Host;

/** The quote form on an inquiry of two turns, rows quoted in USD and EUR (direct and indirect). */
class QuoteEditTest {
    @BeforeEach
    void setUp() {
        Db.reset();
        Db.load("quote.json");
        Host.setNow(BidBillDatesTest.date("2026-12-01 09:00"));
    }

    static void assertDec(String expected, Object actual) {
        // compareTo ignores scale, so an expected "200" matches 200.00.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    static void assertSums(FormRun run, String tax, String amount, String taxamount) {
        assertDec(tax, run.getModel().getValue("sumtax"));
        assertDec(amount, run.getModel().getValue("sumamount"));
        assertDec(taxamount, run.getModel().getValue("sumtaxamount"));
    }

    @Test
    void openShowsUnauditForAuditedQuoteAndAuditChecksAgain() {
        FormRun run = Host.open("sou_quote", 5001L, null);
        // The page cache flag is "false", so entering numbers does not add rows by itself.
        assertEquals("false", run.getPageCache().get("BOS.setRowDataByNumberAutoAddRow"));
        assertTrue(run.log().contains("visible true: quoteunaudit"), run.log().toString());
        FormRun draft = Host.open("sou_quote", 5002L, null);
        assertFalse(draft.log().contains("visible true: quoteunaudit"));
        assertTrue(draft.operate("audit").log().contains("visible true: quoteunaudit"));
    }

    @Test
    void rowEditRecalculatesRowAndSumsInBillCurrency() {
        // Quantity 20 on row 0 gives amount 200 and tax amount 226, 26 of it tax.
        FormRun run = Host.open("sou_quote", 5001L, null).set("qty", 20, 0);
        assertDec("200", run.getModel().getValue("amount", 0));
        assertDec("226", run.getModel().getValue("taxamount", 0));
        // USD x 7, EUR quoted indirectly / 0.125
        assertSums(run, "228.8", "1760", "1988.8");
    }

    @Test
    void quoteCurrencyChangeTakesRateOfTheTableForEitherQuotation() {
        // Currency 9 on a direct row gives rate 8. Currency 8 on an indirect row gives 1 / 7 =
        // 0.1428571429, kept to ten decimals. Currency 10 has no rate, so it gives 0 and a tip.
        FormRun run = Host.open("sou_quote", 5001L, null).set("quotecurr", 9L, 0);
        assertDec("8", run.getModel().getValue("exrate", 0));
        assertSums(run, "150.8", "1160", "1310.8");
        run.set("quotecurr", 8L, 1);
        assertDec("0.1428571429", run.getModel().getValue("exrate", 1));
        assertSums(run, "149.5", "1150", "1299.5");
        run.set("quotecurr", 10L, 2);
        assertDec("0", run.getModel().getValue("exrate", 2));
        assertTrue(run.log().contains("tip: 汇率表中没有报价币别与本位币的汇率。"));
    }

    @Test
    void supplierChangeBringsBizpartnerTurnsAndLastPrices() {
        // Supplier 601 brings partner 701 and turn 2; row 1 is on newest turn 2 and quoted in it,
        // while row 2 is on turn 1 and not quoted yet.
        FormRun run = Host.open("sou_quote", 5002L, null).set("supplier", 601L);
        DynamicObject bill = run.getModel().getDataEntity();
        assertEquals(701L, bill.getLong("bizpartner_id"));
        assertEquals("2", bill.getString("turns"));
        DynamicObject first = run.getModel().getEntryRowEntity("materialentry", 0);
        DynamicObject second = run.getModel().getEntryRowEntity("materialentry", 1);
        assertEquals(List.of("2", "2", "1", ""), List.of(first.getString("newestturns"), first.getString("quoturns"),
                second.getString("newestturns"), second.getString("quoturns")));
        assertEquals(8L, first.getLong("quotecurr_id"));
        assertDec("11.3", first.get("taxprice"));
        assertDec("45.2", first.get("taxamount"));
        assertDec("0.125", second.get("exrate"));
        // 40 x 7 + 6 / 0.125 (taxes 5.2 x 7 + 0.78 / 0.125)
        assertSums(run, "42.64", "328", "370.64");
        assertTrue(run.log().contains("updateView"));
    }

    /** The ids of the entity's records that the F7 list offers. */
    static List<Long> offered(String entity, ListShowParameter list) {
        // Running the F7 list's own filters as a query checks which records they actually admit.
        return QueryServiceHelper.query(entity, "id", list.getListFilterParameter().getQFilters().toArray(new kd.bos.orm.query.QFilter[0]))
                .stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    @Test
    void supplierListKeepsSuppliersStillAbleToQuote() {
        FormRun run = Host.open("sou_quote", 5001L, null);
        // 602: deadline passed, 603: not quoting; 601's newest turn is still open
        assertEquals(List.of(601L, 604L), offered("bd_supplier", run.f7("supplier", -1)));
        // At the later time every remaining supplier has passed its deadline.
        Host.setNow(BidBillDatesTest.date("2026-12-11 09:00"));
        assertEquals(List.of(), offered("bd_supplier", run.f7("supplier", -1)));
        ListShowParameter contacts = run.f7("contacter", -1);
        assertEquals(List.of(711L), offered("bd_bizpartneruser", contacts));
        assertEquals("Li", run.set("contacter", 711L).getModel().getDataEntity().getString("contacter.name"));
        assertEquals("true", contacts.getCustomParam("isPurchaser"));
        // The draft has no supplier, so the contact F7 is refused with an error.
        FormRun draft = Host.open("sou_quote", 5002L, null);
        assertNull(draft.f7("contacter", -1));
        assertEquals(List.of("error: 请选择供应商。"), draft.log());
    }

    @Test
    void batchFillSkipsRowsOfAnOlderTurn() {
        // Row 0's address is copied by batch fill to row 2 and the new row, but row 1, on an older
        // turn, is skipped.
        FormRun run = Host.open("sou_quote", 5001L, null).set("deliaddr", "一号库", 0);
        run.selectRows("materialentry", 2).operate("newentry").batchFill("deliaddr", 0);
        assertEquals(List.of("一号库", "", "一号库", "一号库"), run.getModel().getEntryEntity("materialentry").stream()
                .map(r -> r.getString("deliaddr")).collect(Collectors.toList()));
    }
}
