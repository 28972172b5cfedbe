/*
 * Tests the dialog that adds suppliers to inquiry 31. The dialog is opened with org 1, the
 * suppliers already on the inquiry (21) and the business partners to exclude (11). Each test
 * starts from replenish.json with Host's clock pinned to NOW. The tests cover the org default, the
 * filters on the supplier F7, and inserting a row. Confirm either saves new inquiry rows with
 * status A, turn 2 and a deadline, or cancels with a tip.
 */
package kd.scm.sou.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import standin.Db;
import standin.FormRun;
import standin.Host;

/** The replenish suppliers dialog opened for inquiry XJ-1 (turn 2, supplier S21 on it). */
class ReplenishSupplierTest {
    /**
     * A fixed clock, so the saved deadline can be compared with an exact value.
     */
    private static final Date NOW = BidBillDatesTest.date("2026-12-01 09:00");

    @BeforeEach
    void setUp() {
        Db.reset();
        Db.load("replenish.json");
        Host.setNow(NOW);
    }

    /** The dialog with rows of these suppliers, added as a user does (newentry, then the value). */
    private FormRun dialog(long... suppliers) {
        FormRun run = Host.open("sou_replenishsupplier", null, Map.of("org", 1L, "inquiryId", 31L,
                "supplierIds", new JSONArray(List.of(21L)), "bizpartnerIds", new JSONArray(List.of(11L))));
        for (int i = 0; i < suppliers.length; i++) {
            // An id of 0 leaves that row's supplier null, which is how the "22 0" case gets an
            // empty row. Rows are numbered in the order of the arguments.
            run.operate("newentry").set("suppliernumber", suppliers[i] == 0 ? null : suppliers[i], i);
        }
        return run;
    }

    @Test
    void openSetsOrg() {
        assertEquals(1L, dialog().getModel().getValue("org_id"));
    }

    @Test
    void supplierF7HasGroupStandardAndExcludesBizpartners() {
        // Set.of makes the comparison independent of order. The excluded partners are 11 from the
        // parameters and 12 as well.
        ListShowParameter list = dialog(22).f7("suppliernumber", 0);
        assertEquals(5L, list.getCustomParam("groupStandard"));
        QFilter filter = list.getListFilterParameter().getQFilters().get(0);
        assertEquals("bizpartner.id not in", filter.getProperty() + " " + filter.getCP());
        assertEquals(Set.of(11L, 12L), filter.getValue());
    }

    @Test
    void newEntryOpensF7OnItsRowOnly() {
        FormRun run = dialog(22).operate("insertentry");
        // The F7 opened for the inserted row filters out only partner 11.
        assertEquals(List.of("f7: suppliernumber [bizpartner.id not in [11]]"), run.log());
        assertEquals(2, run.getModel().getEntryRowCount("entrysupplier"));
    }

    @Test
    void confirmAddsSuppliersForCurrentTurnAndSaves() {
        dialog(22, 23).operate("confirm");
        DynamicObjectCollection rows = Db.get("sou_inquiry", 31L).getDynamicObjectCollection("entryentity");
        // The one existing row plus the two added ones.
        assertEquals(3, rows.size());
        for (int i = 1; i < 3; i++) {
            DynamicObject row = rows.get(i);
            // The added rows keep the dialog's order: i = 1 gives 22 and i = 2 gives 23.
            assertEquals(21L + i, row.getLong("supplier_id"));
            assertEquals("A", row.getString("supentrystatus"));
            assertEquals("2", row.getString("entryturns"));
            assertEquals(BidBillDatesTest.date("2026-12-21 09:00"), row.getDate("deadline"));
        }
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "|请选择供应商。",
        "22 0|第2行供应商为空。",
        "22 23 22|第3行供应商重复。",
        "24|供应商S24没有关联商务伙伴。",
        "22 21|供应商S21的商务伙伴已在询价单中。"
    })
    void validationCancelsWithItsMessage(String suppliers, String message) {
        // An empty first CSV column arrives as null and means no rows. "22 23 22" makes the third
        // row repeat the first one.
        long[] ids = suppliers == null ? new long[0] : java.util.Arrays.stream(suppliers.split(" ")).mapToLong(Long::parseLong).toArray();
        FormRun run = dialog(ids).operate("confirm");
        assertEquals("tip: " + message, run.log().get(run.log().size() - 1));
        // A cancelled confirm leaves the inquiry with only its original row.
        assertEquals(1, Db.get("sou_inquiry", 31L).getDynamicObjectCollection("entryentity").size());
    }
}
