/*
 * Tests the round trip of the quote entry through an .xlsx file. Each test starts from the
 * quote.json fixture with sou_quote bill 5001 open. The importEdited helper exports the entry and
 * edits cells, which it finds by the column key at the end of each header title. It then writes a
 * temporary copy, imports that copy and hands back the run log. The tests check four things: the
 * exported headers, colours, comments and cell texts; which imported values the model accepts; the
 * per-line messages; and decimal limits that depend on each row's currency.
 */
package kd.scm.sou.formplugin;

import static kd.scm.sou.formplugin.QuoteEditTest.assertDec;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.entity.datamodel.IDataModel;
import kd.scm.common.util.DateUtil;
import standin.Db;
import standin.FormRun;
import standin.Host;

/** The quote entry exported to an .xlsx file and imported back edited. */
class QuoteImportTest {
    /**
     * A fresh form for each test; the helpers and the assertions all read and drive it.
     */
    private FormRun run;

    @BeforeEach
    void setUp() {
        // Reset before loading, so no bill changed by an earlier test leaks into this one.
        Db.reset();
        Db.load("quote.json");
        run = Host.open("sou_quote", 5001L, null);
    }

    /**
     * Each cell's text as DataFormatter shows it, so a number compares as "11.3" rather than as a
     * double. POI's row iteration skips cells that were never created, so the expected lists
     * assume every column has a cell.
     */
    private static List<String> texts(Row row) {
        List<String> texts = new ArrayList<>();
        row.forEach(c -> texts.add(new DataFormatter().formatCellValue(c)));
        return texts;
    }

    /** Exports, sets the cells (entry row, column key, text) in the file and imports it back. */
    private List<String> importEdited(Object... edits) throws IOException {
        // The edits are flat triples, for example (0, "taxprice", "12.5"). Entry row 0 is sheet
        // row 1, and the column is the one whose title ends with "{taxprice}".
        File edited = File.createTempFile("quote-edited", ".xlsx");
        try (Workbook book = WorkbookFactory.create(new File(run.exportEntry())); OutputStream out = new FileOutputStream(edited)) {
            Sheet sheet = book.getSheetAt(0);
            List<String> titles = texts(sheet.getRow(0));
            for (int i = 0; i < edits.length; i += 3) {
                // The braces stop "price" from matching "${taxprice}", because only a title with
                // "{" directly before the key can end with it.
                String key = "{" + edits[i + 1] + "}";
                // findFirst().get() throws when no title carries the key, so a mistyped key fails
                // the test at this point.
                int col = titles.indexOf(titles.stream().filter(t -> t.endsWith(key)).findFirst().get());
                // The + 1 skips the title row. The cell must already exist in the exported row,
                // and the value is written as text so the import's own parsing gets exercised.
                sheet.getRow((int) edits[i] + 1).getCell(col).setCellValue((String) edits[i + 2]);
            }
            // The workbook is written out before the try block closes both resources, so the file
            // is complete when the import reads it.
            book.write(out);
        }
        // The whole run log comes back; the tests look only at its last line.
        return run.importEntry(edited.getPath()).log();
    }

    @Test
    void exportWritesTemplateColumnsFormattedAndMarksRequiredOnes() throws IOException {
        // A zero tax price on entry row 2 exports as blank cells for both price columns of sheet
        // row 3. Currency 10 on entry row 1 exports as JPY.
        run.set("taxprice", 0, 2).set("quotecurr", 10L, 1);
        String path = run.exportEntry();
        assertTrue(run.log().contains("download: " + path));
        try (Workbook book = WorkbookFactory.create(new File(path))) {
            Sheet sheet = book.getSheetAt(0);
            // Titles are display names followed by "${key}". The required columns carry a leading
            // "*".
            assertEquals(List.of("物料${material}", "数量${qty}", "单价${price}", "*含税单价${taxprice}", "税率${taxrateid}",
                    "报价币别${quotecurr}", "交货日期${delidate}", "*(勿改勿删)报价单分录ID${entryid}", "规格型号${materialmodel}"), texts(sheet.getRow(0)));
            List<Integer> coloured = new ArrayList<>();
            sheet.getRow(0).forEach(c -> {
                if (c.getCellStyle().getFillForegroundColor() == IndexedColors.YELLOW.getIndex()) {
                    coloured.add(c.getColumnIndex());
                }
            });
            // The yellow columns are 3, 4 and 7: tax price, tax rate and entry ID. Tax rate is
            // yellow even though its title has no "*".
            assertEquals(List.of(3, 4, 7), coloured);
            assertEquals("请输入税率值，示例： 税率13%，填写13", sheet.getRow(0).getCell(4).getCellComment().getString().getString());
            assertEquals("格式：yyyy-MM-dd", sheet.getRow(0).getCell(6).getCellComment().getString().getString());
            // The delivery date is written as yyyy-MM-dd text, and empty values come out as "".
            assertEquals(List.of("M1", "10", "10", "11.3", "13", "USD", "2026-12-20", "5101", "X-1"), texts(sheet.getRow(1)));
            assertEquals(List.of("M2", "5", "2", "2", "13", "JPY", "", "5102", ""), texts(sheet.getRow(2)));
            assertEquals(List.of("M1", "2", "", "", "13", "USD", "", "5103", "X-1"), texts(sheet.getRow(3)));
        }
    }

    @Test
    void importSetsCheckedValuesOnRowsOfTheNewestTurnAndShowsMessagesByLine() throws IOException {
        // Entry row 0 has one bad cell (the 30 February date). Entry row 1 gets 99. Entry row 2
        // has four bad cells, yet its "2026.12.25" date passes.
        List<String> log = importEdited(0, "taxprice", "12.5", 0, "taxrateid", "9", 0, "quotecurr", "EUR", 0, "delidate", "2026-02-30",
                1, "taxprice", "99", 2, "taxprice", "-3", 2, "taxrateid", "", 2, "quotecurr", "XYZ", 2, "delidate", "2026.12.25");
        // Entry row n is reported as line n + 2. One row's failures are joined with "；", and rows
        // are separated by a newline.
        assertEquals("message: 第2行：属性“交货日期”数据格式不是合法的日期格式，格式如下：yyyy-MM-dd\n"
                + "第4行：属性“含税单价”不能为负数；属性“税率”必录，不能为空；属性“报价币别”系统中没有值为'XYZ'的基础资料", log.get(log.size() - 1));
        IDataModel m = run.getModel();
        // Row 0 keeps its valid cells although its date failed. Row 2 keeps its old currency 8
        // after XYZ is rejected.
        assertEquals(List.of(32L, 9L, 8L), List.of(m.getValue("taxrateid_id", 0), m.getValue("quotecurr_id", 0), m.getValue("quotecurr_id", 2)));
        assertDec("12.5", m.getValue("taxprice", 0));
        // The price is worked out from the tax price at 9%: 12.5 / 1.09 = 11.4679, which shows as
        // 11.47. The amount is 10 × 11.4679 = 114.68, taken from the unrounded price.
        assertDec("11.47", m.getValue("price", 0));
        assertDec("114.68", m.getValue("amount", 0));
        assertDec("8", m.getValue("exrate", 0));
        assertEquals("2026-12-20", DateUtil.date2str((java.util.Date) m.getValue("delidate", 0), "yyyy-MM-dd"));
        // Entry row 1 keeps 2.26: the 99 written there is not taken, and no message names it.
        assertDec("2.26", m.getValue("taxprice", 1));
        assertDec("22.6", m.getValue("taxprice", 2));
        assertEquals("2026-12-25", DateUtil.date2str((java.util.Date) m.getValue("delidate", 2), "yyyy-MM-dd"));
        // 125 x 8 + 11.3 / 0.125 + 45.2 x 7
        assertDec("1406.8", m.getValue("sumtaxamount"));
    }

    /**
     * Each case puts one bad cell on entry row 0. Afterwards the tax price must still be 11.3 and
     * the tax rate id still 31.
     */
    @ParameterizedTest
    @CsvSource({
        "taxprice, 7.123, 属性“含税单价”不能超过2位小数",
        "taxprice, 7 元, 属性“含税单价”数据格式不符合小数格式",
        "taxrateid, 6, 属性“税率”系统中没有值为'6'的基础资料",
        "taxrateid, '', 属性“税率”必录，不能为空",
        "taxprice, '', 属性“含税单价”必录，不能为空"
    })
    void eachConversionRuleReportsItsCell(String column, String text, String message) throws IOException {
        List<String> log = importEdited(0, column, text);
        assertEquals("message: 第2行：" + message, log.get(log.size() - 1));
        assertDec("11.3", run.getModel().getValue("taxprice", 0));
        assertEquals(31L, run.getModel().getValue("taxrateid_id", 0));
    }

    /**
     * With currency 10 on row 2, the 7.12 on row 0 passes without a message, while row 2 allows no
     * decimals at all.
     */
    @Test
    void decimalsAreCheckedByTheRowsCurrency() throws IOException {
        run.set("quotecurr", 10L, 2);
        List<String> log = importEdited(0, "taxprice", "7.12", 2, "taxprice", "7.5");
        assertEquals("message: 第4行：属性“含税单价”不能超过0位小数", log.get(log.size() - 1));
    }
}
