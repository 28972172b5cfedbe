/*
 * Tests that the bid hall form, opened for bid bill 2001 from the list, shows the bill's rules,
 * the latest price of each material row and the quote history, and writes the winners back to the
 * stored bill. Each test reloads bidhall.json, opens the form through open(), then checks the
 * form's log of UI actions, its entry rows, or the bill re-read from Db. The parameterized cases
 * vary the bill's tax type, the rows selected for the chart and the toolbar item clicked.
 */
package kd.scm.sou.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Db;
import standin.FormRun;
import standin.Host;

/** The bid hall by line item on a bill with three material rows and quotes at five times. */
class BidHallTest {
    /**
     * Comma-joined quote times that the chart uses as its axis; there are five of them, matching
     * the five past-quote rows counted in the first test.
     */
    private static final String DATES = "2026-12-12 09:05:00,2026-12-12 09:06:00,2026-12-12 09:10:00,"
            + "2026-12-12 09:15:00,2026-12-12 09:20:00";

    @BeforeEach
    void setUp() {
        // Reset comes before load so that changes one case saves to the bill, such as a new tax
        // type or an extra quote, never reach the next case.
        Db.reset();
        Db.load("bidhall.json");
    }

    private static FormRun open() {
        // No primary key is passed; the bill arrives as the custom parameter bidBillId, and
        // "from"=list is passed on again when viewall opens sou_quoteview.
        return Host.open("sou_bidhall", null, Map.of("bidBillId", 2001L, "from", "list"));
    }

    /**
     * Collects one field of every row of an entry as strings, in row order, so that a whole column
     * can be compared with a List.
     */
    private static List<String> values(FormRun run, String entry, String field) {
        List<String> all = new ArrayList<>();
        run.getModel().getEntryEntity(entry).forEach(r -> all.add(r.getString(field)));
        return all;
    }

    /**
     * Tax type 1 shows the tax-inclusive price column and stores winners in wintaxprice; tax type
     * 2 shows the tax-exclusive column and uses winprice. latest holds one price per material row,
     * while wins covers only the first two rows.
     */
    @ParameterizedTest
    @CsvSource({
        "1, 含税单价, currtaxprice, currprice, 97.5 4.7 0, 96.5 4.7, 1436.0",
        "2, 不含税单价, currprice, currtaxprice, 86.5 4.1 0, 85.5 4.0, 1446.0"})
    void openShowsRulesLatestPricesAndConfirmsWinners(String taxType, String label, String shown, String hidden,
            String latest, String wins, String bidAmount) {
        // The tax type is saved before opening because the form reads it while opening to choose
        // its columns and its winner prices.
        DynamicObject bill = Db.get("sou_bidbill", 2001L);
        bill.set("taxtype", taxType);
        Db.save(bill);
        FormRun run = open();
        assertTrue(run.log().containsAll(List.of("text: delayrule 结束前5分钟内有报价，自动延时3分钟", "text: quotemode 按行项目",
                "text: addremark 含运费", "text: taxtype " + label, "visible true: " + shown, "visible false: " + hidden,
                "visible false: entrychart")), run.log().toString());
        assertEquals(List.of(latest.split(" ")), values(run, "currquoentity", "currlatestprice"));
        assertEquals(List.of("11", "12", "13"), values(run, "currquoentity", "materialrowid"));
        // The first past-quote row carries the same latest price as the first current row.
        assertEquals(latest.split(" ")[0], values(run, "pastquoentity", "pastlatestprice").get(0));
        assertEquals(5, values(run, "pastquoentity", "pastquotetime").size());
        // The bill is read again because opening the form alone writes the winners, the bid
        // amount, a bid count of 2 and the supplier to the stored bill.
        bill = Db.get("sou_bidbill", 2001L);
        String priceField = "1".equals(taxType) ? "wintaxprice" : "winprice";
        assertEquals(List.of(wins.split(" ")), bill.getDynamicObjectCollection("materialentry").stream().limit(2)
                .map(r -> r.getString(priceField)).toList());
        assertEquals(new BigDecimal(bidAmount), bill.getBigDecimal("bidamount"));
        assertEquals(2, bill.getInt("bidnum"));
        assertEquals(22L, bill.getLong("supplier_id"));
    }

    @Test
    void refreshAfterNewQuoteChangesOnlyLatestPrices() {
        FormRun run = open();
        int seen = run.log().size();
        run.click("refresh", null);
        // A refresh with no new quote adds nothing to the log.
        assertEquals(seen, run.log().size());
        List<String> before = new ArrayList<>();
        run.getModel().getEntryEntity("currquoentity").forEach(r -> before.add(r.toString()));
        DynamicObject bill = Db.get("sou_bidbill", 2001L);
        // A later and cheaper quote (4.5) for material row 12, saved directly to the bill so that
        // only refresh can pick it up.
        DynamicObject quote = bill.getDynamicObjectCollection("quoentry").addNew();
        Map.of("materialrowid", "12", "quotematerial_id", 2L, "quotesupplier_id", 21L, "quotedate", "2026-12-12 09:25:00",
                "quotetaxprice", "4.5", "quoteamount", "450").forEach(quote::set);
        Db.save(bill);
        run.click("refresh", null);
        // Only the second current row, material row 12, may change, from 4.7 to 4.5; every other
        // field of every row must match its text from before the refresh.
        before.set(1, before.get(1).replace("currlatestprice=4.7", "currlatestprice=4.5"));
        List<String> after = new ArrayList<>();
        run.getModel().getEntryEntity("currquoentity").forEach(r -> after.add(r.toString()));
        assertEquals(before, after);
        // Five loaded quotes plus the new one.
        assertEquals(6, run.getModel().getEntryRowCount("pastquoentity"));
        assertEquals(new BigDecimal("1415.5"), Db.get("sou_bidbill", 2001L).getBigDecimal("bidamount"));
    }

    @ParameterizedTest
    @CsvSource(delimiter = ';', value = {
        "0;   chart: entrychart %s | 钢板 [98.5, 98.5, 96.5, 96.5, 97.5]",
        "1;   chart: entrychart %s | 螺栓M8 [null, 4.8, 4.8, 4.7, 4.7]",
        "0 1; chart: entrychart %s",
        "'';  visible false: entrychart"})
    void chartShowsSelectedMaterialByQuoteTime(String rows, String last) {
        // The quoted '' case gives an empty selection, and "0 1" selects two rows.
        int[] selected = Arrays.stream(rows.split(" ")).filter(s -> !s.isEmpty()).mapToInt(Integer::parseInt).toArray();
        // Row 0 is selected first in every case, so the empty case proves that clearing the
        // selection hides the chart. With one row, the log names the material and its price at
        // each quote time, null before its first quote; with two rows it shows only the time axis.
        FormRun run = open().selectRows("currquoentity", 0).selectRows("currquoentity", selected);
        assertEquals(String.format(last, DATES), run.log().get(run.log().size() - 1));
    }

    @ParameterizedTest
    @CsvSource({"getsigninfo, getsigninfo, sou_bidsign_info {bidBillId=2001}",
        "viewall, '', 'sou_quoteview {bidBillId=2001, from=list}'"})
    void signInfoAndAllQuotesOpenTheirForms(String item, String op, String shown) {
        // getsigninfo passes only bidBillId to its form, while viewall, clicked with an empty
        // operation key, passes both open parameters.
        List<String> log = open().click(item, op).log();
        assertEquals("showForm: " + shown, log.get(log.size() - 1));
    }
}
