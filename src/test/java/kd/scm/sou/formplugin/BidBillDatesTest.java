/*
 * Drives the bid bill form and the sou_bidalertdate dialog through Host against the records of
 * bidbill-dates.json with a fixed clock, and checks what they store, show and log. Opening a
 * stored bill is expected to bring its bid status up to date. The dialog locks dates whose phase
 * has passed. On confirm it demands enrolment before opening, before result, before delivery, each
 * later than now; it then stores the dates, reopens or closes enrolment and moves the linked
 * notice's due date.
 */
package kd.scm.sou.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboEdit;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Db;
import standin.FormRun;
import standin.Host;

/** Opening a stored bid bill, changing its bid dates, and the bid date dialog. */
class BidBillDatesTest {
    /**
     * Minute precision is enough, since every date in these tests is written to the minute.
     */
    private static final SimpleDateFormat F = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * Returns null for null, so an empty CSV cell reaches the dialog as a cleared date.
     */
    static Date date(String s) {
        try {
            return s == null ? null : F.parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @BeforeEach
    void setUp() {
        // Each test starts from the same records and the same clock, and the status updates
        // checked below depend on that clock.
        Db.reset();
        Db.load("bidbill-dates.json");
        Host.setNow(date("2026-12-01 09:00"));
    }

    /** The dialog opened on its own with the dates of a bill in evaluation, all in the past. */
    private FormRun dialog(String bidStatus, Object billId) {
        // The dates rise from enrolment through opening and result to delivery, so each CSV case
        // below moves one date against this chain.
        Map<String, Object> params = new HashMap<>();
        params.put("billid", billId);
        params.put("bidstatus", bidStatus);
        params.put("enrolldate", date("2026-11-20 18:00"));
        params.put("opendate", date("2026-11-22 09:00"));
        params.put("resultdate", date("2026-11-25 18:00"));
        params.put("delidate1", date("2026-11-28 00:00"));
        // Opened without a primary key, so the bill is named only through billid.
        return Host.open("sou_bidalertdate", null, params);
    }

    @Test
    void openStoredBillBringsStatusRateAndTabUpToDate() {
        // Opening 1001 is expected to store B for it while 1003 stays A, to fill exchange type 9
        // and the rate date, and still leave the model unchanged.
        FormRun run = Host.open("sou_bidbill", 1001L, null);
        assertEquals("B", Db.get("sou_bidbill", 1001L).getString("bidstatus"));
        assertEquals("A", Db.get("sou_bidbill", 1003L).getString("bidstatus"));
        assertEquals(9L, run.getModel().getValue("exchtype_id"));
        assertEquals(date("2026-11-20 10:00"), run.getModel().getValue("ratedate"));
        assertFalse(run.getModel().isDataChanged());
        // Two tax types without an enabled EAS configuration; the next test gets three with one.
        assertEquals(2, ((ComboEdit) run.getControl("taxtype")).getComboItems().size());
        assertTrue(run.log().contains("activeTab: status_tabap btab"), run.log().toString());
        run.operate("save");
        assertEquals("B", Db.get("sou_bidbill", 1001L).getString("bidstatus"));
        assertNull(Host.open("sou_bidbill", 1003L, null).getModel().getValue("exchtype"));
    }

    @Test
    void biddingBillHidesLaterStagesAndEasAddsTaxType() {
        // An enabled scm_apiconfig numbered EAS is what the next test relies on for the third tax
        // type.
        DynamicObject eas = BusinessDataServiceHelper.newDynamicObject("scm_apiconfig");
        eas.set("number", "EAS");
        eas.set("enable", "1");
        Db.save(eas);
        FormRun run = Host.open("sou_bidbill", 1002L, null);
        // For this bill the rate date is the fixed clock itself.
        assertEquals(date("2026-12-01 09:00"), run.getModel().getValue("ratedate"));
        assertTrue(run.log().containsAll(List.of("visible false: gtab", "visible false: htab", "activeTab: status_tabap dtab")));
        assertEquals(3, ((ComboEdit) run.getControl("taxtype")).getComboItems().size());
    }

    @Test
    void bidAlertDateOpensDialogWithBillDates() {
        FormRun run = Host.open("sou_bidbill", 1001L, null).operate("bidalertdate");
        // The showForm line carries the bill's stored dates, not the ones dialog() passes.
        assertTrue(run.log().contains("showForm: sou_bidalertdate {bidstatus=B, billid=1001, delidate1=2026-12-31 00:00:00, "
                + "enrolldate=2026-11-30 18:00:00, opendate=2026-12-12 09:00:00, resultdate=2026-12-15 18:00:00}"), run.log().toString());
        FormRun dialog = run.child();
        // Enrolment and result dates land in old-prefixed fields while opendate keeps its name; no
        // enable line means nothing is locked while these dates are still ahead of now.
        assertEquals(date("2026-11-30 18:00"), dialog.getModel().getValue("oldenrolldate"));
        assertEquals(date("2026-12-12 09:00"), dialog.getModel().getValue("opendate"));
        assertEquals(date("2026-12-15 18:00"), dialog.getModel().getValue("oldresultdate"));
        assertFalse(dialog.log().stream().anyMatch(l -> l.startsWith("enable")));
    }

    @Test
    void dialogLocksDatesThePhaseHasPassed() {
        // Status C locks two dates, H also the result date.
        assertTrue(dialog("C", 1L).log().contains("enable false: enrolldate,opendate"));
        assertTrue(dialog("H", 1L).log().contains("enable false: enrolldate,opendate,resultdate"));
    }

    @Test
    void confirmStoresDatesReopensEnrolmentAndMovesNoticeDueDate() {
        FormRun run = Host.open("sou_bidbill", 1001L, null).operate("bidalertdate");
        // Moving enrolment past now is the only edit.
        FormRun dialog = run.child().set("enrolldate", date("2026-12-10 18:00")).operate("confirm");
        assertEquals(List.of("message: 变更时间成功。", "close"), dialog.log());
        DynamicObject bill = Db.get("sou_bidbill", 1001L);
        assertEquals(date("2026-12-10 18:00"), bill.getDate("enrolldate"));
        // Enrolment is open again (A), notice 501's due date follows the new enrolment date, and
        // the parent form ends on atab.
        assertEquals("A", bill.getString("bidstatus"));
        assertEquals(date("2026-12-10 18:00"), Db.get("sou_notice", 501L).getDate("duedate"));
        assertEquals("activeTab: status_tabap atab", run.log().get(run.log().size() - 1));
        assertEquals("A", run.getModel().getValue("bidstatus"));
    }

    @Test
    void confirmClosesEnrolmentWhoseEnrollDateIsPast() {
        // Status A with an enrolment date already before now: confirm closes enrolment and stores
        // B.
        FormRun dialog = Host.open("sou_bidalertdate", null, Map.of("billid", 1001L, "bidstatus", "A",
                "enrolldate", date("2026-11-30 18:00"), "opendate", date("2026-12-12 09:00"),
                "resultdate", date("2026-12-15 18:00"))).operate("confirm");
        assertEquals("B", Db.get("sou_bidbill", 1001L).getString("bidstatus"));
        assertTrue(dialog.log().contains("close"));
        // With no billid, confirm ends with the not-found message.
        List<String> missing = dialog("G", null).operate("confirm").log();
        assertEquals("message: 未找到竞价单。", missing.get(missing.size() - 1));
    }

    @ParameterizedTest
    @CsvSource({
        "enrolldate, 2026-11-21 18:00, 报名截止时间的变更后时间应大于当前时间",
        "opendate, 2026-11-19 09:00, 预计竞价开始时间的变更后时间应大于报名截止时间",
        "opendate, 2026-11-23 09:00, 预计竞价开始时间的变更后时间应大于当前时间",
        "resultdate, 2026-11-21 18:00, 预计公布结果的变更后时间应大于预计竞价开始时间",
        "resultdate, 2026-11-26 18:00, 预计公布结果的变更后时间应大于当前时间",
        "delidate1, 2026-11-24 00:00, 交货的变更后时间应大于预计公布结果时间",
        "delidate1, 2026-11-29 00:00, 交货的变更后时间应大于当前时间",
        "enrolldate, , 请填写变更后时间"
    })
    void eachDateRuleShowsItsTip(String field, String value, String tip) {
        // The opendate case lies before both enrolment and now, yet expects the ordering tip, so
        // that rule is reported ahead of the rule against now.
        FormRun dialog = dialog("G", 1001L).set(field, date(value)).operate("confirm");
        // Only two log lines, the second being the tip, so one failing rule yields one tip and
        // nothing else.
        assertEquals(2, dialog.log().size(), dialog.log().toString());
        assertTrue(dialog.log().get(1).startsWith("tip: " + tip), dialog.log().toString());
        // The stored enrolment date is untouched, so a failed confirm saves nothing.
        assertEquals(date("2026-11-30 18:00"), Db.get("sou_bidbill", 1001L).getDate("enrolldate"));
    }
}
