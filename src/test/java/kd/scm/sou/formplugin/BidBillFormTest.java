/*
 * Exercises the bid bill form through Host on bidbill.json. It covers new-bill defaults, F7
 * filters, row and total recalculation, header fills and checks, and the tax type confirmation. It
 * also covers save and submit, the bid hall, audit and the status tabs, copy, row insert and
 * delete, and import. load() is shared with BidBillListTest, so both start from the same user,
 * clock and records.
 */
package kd.scm.sou.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import standin.Db;
import standin.FormRun;
import standin.Host;

/** The bid bill form on the data of bidbill.json. */
class BidBillFormTest {
    @BeforeEach
    void setUp() {
        load();
    }

    /** The data of bidbill.json, user 1, now 2026-12-01 09:00. */
    static void load() {
        // Resetting before loading keeps records saved by an earlier test from leaking in.
        Db.reset();
        Db.load("bidbill.json");
        Host.setUser(1L);
        Host.setNow(BidBillDatesTest.date("2026-12-01 09:00"));
    }

    static BigDecimal dec(String s) {
        // The string constructor keeps the scale, and assertEquals on BigDecimal compares scale
        // too, so 300.00 and 300 would differ.
        return new BigDecimal(s);
    }

    static Object row(FormRun run, String field, int row) {
        // Value of an entry field at the given row index of the entry that field belongs to.
        return run.getModel().getValue(field, row);
    }

    @Test
    void newBillTakesFirstEnabledAuditedPerson() {
        FormRun run = Host.open("sou_bidbill", null, null);
        // Person 22 and phone 022 are filled, yet the model still reports no change.
        assertEquals(22L, run.getModel().getValue("person_id"));
        assertEquals("022", run.getModel().getValue("phone"));
        assertFalse(run.getModel().isDataChanged());
    }

    @Test
    void f7ListsFollowRightsGroupStandardsAndUnits() {
        FormRun run = Host.open("sou_bidbill", 1001L, null);
        // Index -1 asks for the header F7; the org list is narrowed to id 1.
        assertEquals("[id in [1]]", run.f7("org", -1).getListFilterParameter().getQFilters().toString());
        // Supplier and material F7s carry different groupStandard parameters, 31 and 33.
        assertEquals(31L, run.f7("entrysupplier", 0).getCustomParam("groupStandard"));
        assertEquals(33L, run.f7("material", 0).getCustomParam("groupStandard"));
        ListShowParameter units = run.f7("unit", 0);
        QFilter filter = units.getListFilterParameter().getQFilters().get(0);
        for (long unit = 41; unit <= 45; unit++) {
            // A copy of the loop variable, since the lambda may only capture an effectively final
            // local.
            long id = unit;
            // Units 41 to 45 all pass the filter except 44.
            assertEquals(unit != 44, filter.test(p -> id), "unit " + unit);
        }
        assertFalse(units.isMultiSelect());
        run.operate("newentry");
        // Row 2 is the row newentry just added; with no material the unit F7 does not open and a
        // tip is logged.
        assertNull(run.f7("unit", 2));
        assertEquals("tip: 请先选择物料信息。", run.log().get(run.log().size() - 1));
    }

    @Test
    void rowEditsRecalculateRowTotalsAndBaseQuantity() {
        // Row 0 at qty 3 gives amount 300.00 (100 a unit), taxamount 339.00 (300.00 plus 13%) and
        // basicqty 36 (12 base units per unit).
        FormRun run = Host.open("sou_bidbill", 1001L, null).set("qty", dec("3"), 0);
        assertEquals(dec("300.00"), row(run, "amount", 0));
        assertEquals(dec("339.00"), row(run, "taxamount", 0));
        assertEquals(dec("36"), row(run, "basicqty", 0));
        // A total of 389.00 means the other rows hold 50.00 with tax, and sumqty 13 that they hold
        // qty 10; maxamount follows sumtaxamount.
        assertEquals(dec("389.00"), run.getModel().getValue("sumtaxamount"));
        assertEquals(dec("389.00"), run.getModel().getValue("maxamount"));
        // compareTo rather than equals, so the total's scale does not matter.
        assertEquals(0, dec("13").compareTo((BigDecimal) run.getModel().getValue("sumqty")));
        run.set("qty", dec("2.345"), 1).set("unit", 43L, 1);
        // The entered 2.345 is stored as 2.3.
        assertEquals(dec("2.3"), row(run, "qty", 1));
        assertEquals(dec("5"), row(run, "basicqty", 1));
        // Choosing material 51 on row 1 replaces unit, basic unit and name text; basicqty 28 fits
        // 2.3 at row 0's factor of 12 (27.6), rounded.
        run.set("material", 51L, 1);
        assertEquals(42L, row(run, "unit_id", 1));
        assertEquals(41L, row(run, "basicunit_id", 1));
        assertEquals("螺栓", row(run, "materialnametext", 1));
        assertEquals(dec("28"), row(run, "basicqty", 1));
    }

    @Test
    void headerEditsFillDataAndCheckValues() {
        FormRun run = Host.open("sou_bidbill", 1001L, null).set("person", 24L).set("supcontacter", 71L);
        // Person 24 fills the phone; contact 71 fills the supplier phone and email.
        assertEquals("139-2", run.getModel().getValue("phone"));
        assertEquals("0571-7", run.getModel().getValue("supphone"));
        assertEquals("c@s61", run.getModel().getValue("supemail"));
        // With reduce type A, 100 gives one tip; 150 gives another and resets the percentage to
        // zero.
        run.set("reducetype", "A").set("reducepct", dec("100"));
        run.set("reducepct", dec("150"));
        assertEquals(BigDecimal.ZERO, run.getModel().getValue("reducepct"));
        // Supplier 62 duplicates another row, so the cell is cleared and a confirm is shown.
        run.set("entrysupplier", 62L, 0);
        assertNull(row(run, "entrysupplier", 0));
        assertEquals(List.of("tip: 降价方式为按比例时，降价幅度不能等于100。", "tip: 降价方式为按比例时，降价幅度不能超过100。",
                "confirm: 不允许有相同的供应商录入。"), run.log().subList(1, 4));
        // Switching biztype to 1 empties supquoentry.
        run.set("biztype", "1");
        assertEquals(0, run.getModel().getEntryRowCount("supquoentry"));
    }

    @Test
    void taxTypeChangeAsksThenZeroesOrRestores() {
        // Answering No puts taxtype back to 1 and leaves prices such as taxprice 113 untouched.
        FormRun run = Host.open("sou_bidbill", 1001L, null).set("taxtype", "2").answer(MessageBoxResult.No);
        assertEquals("1", run.getModel().getValue("taxtype"));
        assertEquals(1, run.log().stream().filter(l -> l.startsWith("confirm")).count());
        assertEquals(dec("113"), row(run, "taxprice", 0));
        // Answering Yes keeps 2 and zeroes every price and amount of row 1 and both totals.
        run.set("taxtype", "2").answer(MessageBoxResult.Yes);
        assertEquals("2", run.getModel().getValue("taxtype"));
        for (String field : new String[] {"price", "taxprice", "amount", "tax", "taxamount"}) {
            assertEquals(BigDecimal.ZERO, row(run, field, 1), field);
        }
        assertEquals(BigDecimal.ZERO, run.getModel().getValue("sumtaxamount"));
        assertEquals(BigDecimal.ZERO, run.getModel().getValue("maxamount"));
        // A new bill with no rows changes its tax type without asking.
        FormRun empty = Host.open("sou_bidbill", null, null).set("taxtype", "2");
        assertFalse(empty.log().stream().anyMatch(l -> l.startsWith("confirm")));
    }

    @Test
    void saveFillsCreatorAndTimeOnlyWhenEmpty() {
        FormRun run = Host.open("sou_bidbill", null, null).set("org", 1L).operate("save");
        // Index 6 is the seventh record, after the six of bidbill.json.
        DynamicObject stored = Db.all("sou_bidbill").get(6);
        // The creator is user 1 from load(), and a create time is set.
        assertEquals(1L, stored.getLong("creator_id"));
        assertNotNull(stored.getDate("createtime"));
        // Submitting logs two fs_otherinfo refreshes and stores billstatus B.
        run.click("submit", "submit");
        assertEquals(List.of("updateView: fs_otherinfo", "updateView: fs_otherinfo"), run.log().subList(1, 3));
        assertEquals("B", Db.get("sou_bidbill", stored.getPkValue()).getString("billstatus"));
        // Bill 1004 already has creator 2, which saving as user 1 keeps.
        Host.open("sou_bidbill", 1004L, null).operate("save");
        assertEquals(2L, Db.get("sou_bidbill", 1004L).getLong("creator_id"));
    }

    @Test
    void bidHallOpensForAuditedBillAndItsCloseReloads() {
        // Draft 1002 gets the error and no hall opens.
        FormRun draft = Host.open("sou_bidbill", 1002L, null).operate("bidhall");
        assertEquals("error: 审核状态的竞价发布单才能进入竞价大厅。", draft.log().get(draft.log().size() - 1));
        assertNull(draft.child());
        FormRun run = Host.open("sou_bidbill", 1001L, null).operate("bidhall");
        assertEquals("showForm: sou_bidhall {bidBillId=1001}", run.log().get(run.log().size() - 1));
        assertEquals(1001L, run.child().getFormShowParameter().getCustomParam("bidBillId"));
        DynamicObject bill = Db.get("sou_bidbill", 1001L);
        // The stored status changes behind the form; closing the hall must reload it.
        bill.set("bidstatus", "G");
        Db.save(bill);
        run.closeChild(null);
        // The reload shows G, refreshes bidamount and moves to gtab.
        assertEquals("G", run.getModel().getValue("bidstatus"));
        assertTrue(run.log().containsAll(List.of("updateView: bidamount", "activeTab: status_tabap gtab")), run.log().toString());
    }

    @Test
    void auditBidStartAndUnauditMoveTheStatusTab() {
        // Audit stores billstatus C.
        FormRun run = Host.open("sou_bidbill", 1002L, null).operate("audit");
        assertEquals("C", Db.get("sou_bidbill", 1002L).getString("billstatus"));
        run.set("bidstatus", "D").operate("bidstart");
        assertEquals("activeTab: status_tabap dtab", run.log().get(run.log().size() - 1));
        run.operate("unaudit");
        // The whole log in call order, ending with dtab after bidstart and tab after unaudit.
        assertEquals(List.of("activeTab: status_tabap atab", "activeTab: status_tabap atab", "activeTab: status_tabap dtab",
                "activeTab: status_tabap tab"), run.log());
    }

    @Test
    void copyStartsWithoutBiddingHistory() {
        FormRun run = Host.open("sou_bidbill", 1001L, null).operate("copy");
        // Copy resets bidstatus to what a new bill gets.
        assertEquals(Host.open("sou_bidbill", null, null).getModel().getValue("bidstatus"), run.getModel().getValue("bidstatus"));
        assertTrue(run.log().contains("activeTab: status_tabap tab"), run.log().toString());
        // Bidding history is dropped: entries empty, bidnum 0, no supplier, win prices zero, while
        // both material rows stay and businesstype is enabled.
        assertEquals(0, run.getModel().getEntryRowCount("supquoentry"));
        assertEquals(0, run.getModel().getEntryRowCount("quoentry"));
        assertEquals(0, run.getModel().getValue("bidnum"));
        assertNull(run.getModel().getValue("supplier"));
        assertEquals(BigDecimal.ZERO, row(run, "winprice", 0));
        assertEquals(BigDecimal.ZERO, row(run, "wintaxprice", 1));
        assertEquals(2, run.getModel().getEntryRowCount("materialentry"));
        assertTrue(run.log().contains("enable true: businesstype"));
    }

    @Test
    void insertAndDeleteRowsKeepTotals() {
        // Inserting with row 0 selected gives three rows.
        FormRun run = Host.open("sou_bidbill", 1001L, null).selectRows("materialentry", 0).operate("insertentry");
        assertEquals(3, run.getModel().getEntryRowCount("materialentry"));
        // Deleting rows 0 and 2 leaves only the row set to qty 4, which has no price, so sumqty is
        // 4 and sumtaxamount 0.00.
        run.set("qty", dec("4"), 1).selectRows("materialentry", 0, 2).operate("deleteentry");
        assertEquals(1, run.getModel().getEntryRowCount("materialentry"));
        assertEquals(0, dec("4").compareTo((BigDecimal) run.getModel().getValue("sumqty")));
        assertEquals(dec("0.00"), run.getModel().getValue("sumtaxamount"));
    }

    @Test
    void importedRowsTakeUnitFromMaterialAndAreRecalculated() {
        FormRun run = Host.open("sou_bidbill", null, null).set("org", 1L).set("taxtype", "2");
        run.importEntry("materialentry", List.of(
                Map.of("material", 51L, "qty", dec("3"), "price", dec("100"), "taxrate", dec("13")),
                Map.of("material", 52L, "unit", 44L, "qty", dec("5"), "price", dec("10"), "taxrate", dec("13"))));
        // Row 0 has no unit and takes 42 from material 51, with basicqty 36 as for qty 3; row 1
        // keeps its given unit 44.
        assertEquals(42L, row(run, "unit_id", 0));
        assertEquals(dec("36"), row(run, "basicqty", 0));
        assertEquals(44L, row(run, "unit_id", 1));
        // 339.00 is 3 × 100 plus 13%, 56.50 is 5 × 10 plus 13%, their sum is 395.50, and the
        // quantities add to 3 + 5 = 8.
        assertEquals(dec("339.00"), row(run, "taxamount", 0));
        assertEquals(dec("56.50"), row(run, "taxamount", 1));
        assertEquals(dec("395.50"), run.getModel().getValue("sumtaxamount"));
        assertEquals(0, dec("8").compareTo((BigDecimal) run.getModel().getValue("sumqty")));
    }
}
