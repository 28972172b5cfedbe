/*
 * Tests the quote details page. The page builds an HTML table into the rich text editor, and Jsoup
 * parses it for the assertions. The form is opened either through the compare bill's "quotedetail"
 * operation or directly with billId and inquiryno parameters. The tests check the column layout
 * per supplier turn, the converted prices, the lowest-price and history columns, the sum row, and
 * the tax-exclusive mode. They also cover blank zero sums, two lines with one material, currency
 * precision, and the form opened without a bill.
 */
package kd.scm.sou.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.RichTextEditor;
import standin.Db;
import standin.FormRun;
import standin.Host;

/** The quote details of compare bill 1 (Alpha quotes in turns 1 and 2, Beta in USD at 7). */
class QuoteInfoDetailTest {
    @BeforeEach
    void setUp() {
        Db.reset();
        Db.load("quoteinfo-detail.json");
    }

    /**
     * The editor text is read on each call, so after a set() the helper sees the rebuilt table.
     */
    private static Document html(FormRun run) {
        return Jsoup.parse(((RichTextEditor) run.getControl("richtexteditorap")).getText());
    }

    /**
     * row is a CSS suffix such as "#valuerow". Several tr elements share that id, so i picks one
     * of them.
     */
    private static List<String> cells(Document doc, String row, int i) {
        return doc.select("tr" + row).get(i).children().stream().map(Element::text).toList();
    }

    @Test
    void compareBillOpensDetailsWithColumnsPerSupplierTurn() {
        // operate gives back the compare form, and child() gives the details form that the
        // operation opened.
        FormRun compare = Host.open("sou_compare", 1L, null).operate("quotedetail");
        Document doc = html(compare.child());
        // Supplier headers span one column pair per turn quoted.
        assertEquals("8", doc.getElementById("supplierlist").attr("colspan"));
        assertEquals(List.of("Alpha 4", "Beta 2", "Gamma 2"), doc.select("tr").get(1).children().stream()
                .map(c -> c.text() + " " + c.attr("colspan")).toList());
        assertEquals("第1轮 第2轮 第1轮 第1轮", doc.select("tr").get(2).text());
        // Beta's 15 USD becomes 105.00, the lowest for M1; history 110 × 10.
        assertEquals(List.of("M1", "Bolt", "10", "113.00", "1130.00", "105.00", "Beta", "1050.00", "¥110", "1100.00",
                "113.00", "1130.00", "107.35", "1073.50", "105.00", "150.00", "120.00", "1200.00"), cells(doc, "#valuerow", 0));
        // Gamma and Alpha's turn 2 tie at 50.85: the first in query order (higher supplier id) stays.
        assertEquals(List.of("M2", "Nut", "5", "50.85", "254.25", "50.85", "Gamma", "254.25", "", "",
                "56.50", "282.50", "50.85", "254.25", "56.00", "40.00", "50.85", "254.25"), cells(doc, "#valuerow", 1));
        // Only amount columns are summed over both rows; for example 1130.00 + 254.25 = 1384.25
        // and 150.00 + 40.00 = 190.00. Price columns stay blank.
        assertEquals(List.of("合计", "1384.25", "", "", "1304.25", "", "1100.00", "1412.50", "1327.75", "190.00", "1454.25"),
                cells(doc, "#sumrow", 0));
    }

    @Test
    void displayModeTwoRebuildsWithTaxExclusiveValues() {
        FormRun run = details();
        run.set("displaymode", "2");
        // getElementById returns only the first match, so only the M1 row is checked.
        // Element.text() drops empty cells from the joined text.
        Document doc = html(run);
        assertEquals("单价", doc.getElementById("quoteprice").text());
        // The history is also shown without tax: 110 / 1.13 = 97.345, which shows as 97.35, and
        // 1100 / 1.13 = 973.45.
        assertEquals("M1 Bolt 10 100.00 1000.00 91.00 Beta 910.00 ¥97.35 973.45 100.00 1000.00 95.00 950.00 91.00 130.00 106.19 1061.90",
                doc.getElementById("valuerow").text());
        assertEquals("合计 1225.00 1135.00 973.45 1250.00 1175.00 165.00 1286.90", doc.getElementById("sumrow").text());
    }

    @Test
    void zeroSumsAreBlank() {
        DynamicObject compare = Db.get("sou_compare", 1L);
        compare.getDynamicObjectCollection("materialentry").get(0).set("hisminprice", 0);
        Db.save(compare);
        DynamicObject beta = Db.get("sou_quote", 13L);
        beta.getDynamicObjectCollection("materialentry").forEach(r -> r.set("taxamount", 0));
        Db.save(beta);
        Document doc = html(details());
        // A zero history and a zero amount still show in the row; only the sums are blank.
        List<String> row = cells(doc, "#valuerow", 0);
        assertEquals(List.of("", "", "105.00", "0.00"), List.of(row.get(8), row.get(9), row.get(14), row.get(15)));
        // With the history price at 0 and both of Beta's amounts at 0, the sums that were 1100.00
        // and 190.00 now come out blank.
        assertEquals(List.of("合计", "1384.25", "", "", "1304.25", "", "", "1412.50", "1327.75", "", "1454.25"),
                cells(doc, "#sumrow", 0));
    }

    @Test
    void twoRowsOfOneMaterialKeepTheirOwnLowestAndHistory() {
        // Only the value and sum rows are compared, so the header rows may differ.
        String before = html(details()).select("#valuerow, #sumrow").text();
        for (String entity : List.of("sou_quote", "sou_compare")) {
            Db.all(entity).forEach(bill -> {
                // Every line of every quote and compare bill now points to material 301, and each
                // bill is saved straight after its change.
                bill.getDynamicObjectCollection("materialentry").forEach(r -> r.set("material_id", 301L));
                Db.save(bill);
            });
        }
        // Both inquiry lines now ask for M1: each compare row still shows its own line's figures.
        assertEquals(before.replace("M2 Nut", "M1 Bolt"), html(details()).select("#valuerow, #sumrow").text());
    }

    @Test
    void convertedPricesAtTheBillsPrecisionAndTurnsWithoutQuoteBlank() {
        DynamicObject usd = Db.get("bd_currency", 2L);
        // Currency 2 gets price precision 0, while the page still shows the converted price to two
        // places.
        usd.set("priceprecision", 0);
        Db.save(usd);
        DynamicObject alpha = Db.get("sou_quote", 12L);
        // Removes the first line of quote bill 12.
        alpha.getDynamicObjectCollection("materialentry").remove(0);
        Db.save(alpha);
        // Alpha's turn 2 has no M1 row; Beta's 15 USD shows as 105.00 though USD prices have no decimals.
        assertEquals(List.of("113.00", "1130.00", "", "", "105.00", "150.00"), cells(html(details()), "#valuerow", 0).subList(10, 16));
    }

    @Test
    void withoutBillIdTheFormShowsEmptyContent() {
        // There is no billId, so the editor stays empty both when the form opens and after the
        // display mode changes.
        FormRun run = Host.open("sou_quoteinfo_detail", null, Map.of());
        assertEquals("", ((RichTextEditor) run.getControl("richtexteditorap")).getText());
        run.set("displaymode", "2");
        assertEquals("", ((RichTextEditor) run.getControl("richtexteditorap")).getText());
    }

    private static FormRun details() {
        // The parameters given to the details form when it is opened directly.
        return Host.open("sou_quoteinfo_detail", null, Map.of("billId", 1L, "inquiryno", "INQ1"));
    }
}
