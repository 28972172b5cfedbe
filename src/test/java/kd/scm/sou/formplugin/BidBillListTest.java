/*
 * Runs qualification (supaudit), deposit (bidcash), track-down, date change, bid hall and
 * push-to-order on both the bid bill form and its list over the same bills. It also checks the
 * list's own opening and row order. Most cases assert the last log line or the opened child form
 * and its custom parameters, starting from load() of BidBillFormTest.
 */
package kd.scm.sou.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import standin.Db;
import standin.FormRun;
import standin.Host;

/** Qualification, deposit and track-down on the bid bill form and list, and the list itself, on bidbill.json. */
class BidBillListTest {
    @BeforeEach
    void setUp() {
        BidBillFormTest.load();
    }

    static String last(FormRun run) {
        // An empty string for an empty log, so startsWith and equals need no null check.
        return run.log().isEmpty() ? "" : run.log().get(run.log().size() - 1);
    }

    @ParameterizedTest
    @CsvSource({
        "1001, supaudit, showForm: sou_qualify {bidBillId=1001}",
        "1002, supaudit, tip: 不是报名截止的竞价单不允许资审。",
        "1003, supaudit, tip: 无供应商报名，不允许资审。",
        "1004, supaudit, tip: 没有可资审的供应商",
        "1005, supaudit, tip: 资格免审，无须审查。",
        "1006, supaudit, tip: 资格后审只能在",
        "1006, bidcash, showForm: sou_rcvdeposit {bidBillId=1006}",
        "1002, bidcash, tip: 供应商当前状态不是资审通过，无法收保证金。",
        "1003, bidcash, tip: 请在供应商报名以后再收保证金。",
        "1004, bidcash, tip: 不是报名中，报名截止和已资审的竞价单不允许收保证金。",
        "1005, bidcash, tip: 保证金为零，无须收保证金。"
    })
    void qualificationAndDepositRulesOnFormAndList(long billId, String op, String expected) {
        // Each case runs on the form and on the list with that one row selected, and both must
        // give the same outcome.
        for (FormRun run : List.of(Host.open("sou_bidbill", billId, null).operate(op), Host.openList("sou_bidbill", billId).operate(op))) {
            // Expected texts may be prefixes, as the 1006 supaudit tip is cut short.
            assertTrue(run.log().stream().anyMatch(l -> l.startsWith(expected)), run.log().toString());
            // A child form exists exactly when a form is expected to open.
            assertEquals(expected.startsWith("showForm"), run.child() != null);
        }
    }

    @Test
    void qualificationCloseRefreshesFormAndList() {
        FormRun form = Host.open("sou_bidbill", 1001L, null).operate("supaudit");
        // Bill 1001 is B when qualification opens; closing it refreshes supquoentry and shows
        // btab.
        assertEquals("B", form.getModel().getValue("bidstatus"));
        form.closeChild(null);
        assertTrue(form.log().containsAll(List.of("updateView: supquoentry", "activeTab: status_tabap btab")));
        FormRun list = Host.openList("sou_bidbill", 1001L).operate("supaudit").closeChild(null);
        // The list logs a plain updateView instead.
        assertTrue(list.log().contains("updateView"));
        list = Host.openList("sou_bidbill", 1002L);
        // The clock moves after the list is open and supaudit on 1002 then succeeds, so the check
        // reads the clock when the operation runs.
        Host.setNow(BidBillDatesTest.date("2026-12-21 09:00"));
        assertEquals("showForm: sou_qualify {bidBillId=1002}", last(list.operate("supaudit")));
    }

    @ParameterizedTest
    @CsvSource({
        "1, sou_bidbillcfm, 没有“公告管理”的“查询”权限。",
        "2, sou_bidbillcfm sou_notice, ",
        "3, , "
    })
    void trackDownDropsWhatTheUserMayNotView(long user, String shown, String permMsg) {
        // User 1 may see sou_bidbillcfm but gets a message for notices, user 2 sees both with no
        // message, and user 3 sees nothing; empty CSV cells arrive as null.
        Host.setUser(user);
        for (FormRun run : List.of(Host.open("sou_bidbill", 1001L, null).operate("mytrackdown"),
                Host.openList("sou_bidbill", 1001L, 1002L).operate("mytrackdown"))) {
            if (shown == null) {
                // Nothing viewable: the operation ends in an error and opens no tracker.
                assertTrue(last(run).startsWith("error: "), run.log().toString());
                continue;
            }
            Map<?, ?> param = (Map<?, ?>) run.child().getFormShowParameter().getCustomParam("param");
            assertEquals(Set.of(shown.split(" ")), param.keySet());
            // Bill 1001 tracks to sou_bidbillcfm 1001 and to notice 501.
            assertEquals(Set.of(1001L), param.get("sou_bidbillcfm"));
            if (param.containsKey("sou_notice")) {
                assertEquals(Set.of(501L), param.get("sou_notice"));
            }
            assertEquals(permMsg, run.child().getFormShowParameter().getCustomParam("permMsg"));
        }
        Host.setUser(2L);
        // Draft 1002 has no downstream step on either form or list.
        assertEquals("error: 当前竞价项目不是审核状态，无下游环节。", last(Host.open("sou_bidbill", 1002L, null).operate("mytrackdown")));
        assertEquals("error: 当前竞价项目不是审核状态，无下游环节。", last(Host.openList("sou_bidbill", 1002L).operate("mytrackdown")));
    }

    @Test
    void trackDownChecksEveryBillAndNeedsFoundNotices() {
        Host.setUser(2L);
        // An unsaved bill counts as not audited.
        assertEquals("error: 当前竞价项目不是审核状态，无下游环节。", last(Host.open("sou_bidbill", null, null).operate("mytrackdown")));
        // With 1001 and 1003 selected, the targets are those of 1001, and the message joins two
        // texts with a full-width comma.
        FormRun tracker = Host.openList("sou_bidbill", 1001L, 1003L).operate("mytrackdown").child();
        assertEquals(Map.of("sou_bidbillcfm", Set.of(1001L), "sou_notice", Set.of(501L)), tracker.getFormShowParameter().getCustomParam("param"));
        assertEquals("您没有[竞价定标]的[查询]操作的功能权限。，没有“公告管理”的“查询”权限。", tracker.getFormShowParameter().getCustomParam("permMsg"));
        Host.setUser(3L);
        // With a pur_order link on 1003, user 3 gets an error, worded differently by list and
        // form.
        BFTrackerServiceHelper.saveLink("sou_bidbill", 1003L, "pur_order", 900L);
        assertEquals("error: 您没有[竞价定标]的[查询]操作的功能权限。", last(Host.openList("sou_bidbill", 1003L).operate("mytrackdown")));
        assertEquals("error: 没有“竞价定标”的“查询”权限。", last(Host.open("sou_bidbill", 1003L, null).operate("mytrackdown")));
    }

    @Test
    void listOpensWithStatusesUpToDateNewestFirst() {
        // Opening the list updates stored statuses (1001 to B, 1002 stays A), and rows come in
        // descending id order.
        FormRun list = Host.openList("sou_bidbill");
        assertEquals("B", Db.get("sou_bidbill", 1001L).getString("bidstatus"));
        assertEquals("A", Db.get("sou_bidbill", 1002L).getString("bidstatus"));
        assertEquals(List.of(1006L, 1005L, 1004L, 1003L, 1002L, 1001L),
                list.listRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }

    @Test
    void dateChangeNeedsExactlyOneRow() {
        // Zero and two selected rows both get the one-row message; a single row opens the dialog.
        for (Object[] rows : new Object[][] {{}, {1001L, 1002L}}) {
            FormRun list = Host.openList("sou_bidbill", rows).click("bidalertdate", "bidalertdate");
            assertEquals(List.of("message: 有且只能选择一行分录操作。"), list.log());
        }
        FormRun list = Host.openList("sou_bidbill", 1001L).click("bidalertdate", "bidalertdate");
        assertTrue(last(list).startsWith("showForm: sou_bidalertdate {bidstatus=B, billid=1001,"), list.log().toString());
    }

    @Test
    void bidHallFromListNeedsOneAuditedBill() {
        // A draft gives the error, no selection the one-row message, and the audited bill opens
        // the hall as the only log line.
        assertEquals(List.of("error: 审核状态的竞价发布单才能进入竞价大厅。"), Host.openList("sou_bidbill", 1002L).operate("bidhall").log());
        assertEquals(List.of("message: 有且只能选择一行分录操作。"), Host.openList("sou_bidbill").operate("bidhall").log());
        FormRun list = Host.openList("sou_bidbill", 1001L).operate("bidhall");
        assertEquals(List.of("showForm: sou_bidhall {bidBillId=1001}"), list.log());
    }

    @Test
    void pushMakesLinkedOrdersByTheChosenRule() {
        // At this earlier clock the chooser lists one rule, R1, for pkstr 1001.
        Host.setNow(BidBillDatesTest.date("2026-11-29 09:00"));
        FormRun list = Host.openList("sou_bidbill", 1001L).operate("toorder");
        List<?> rules = (List<?>) list.child().getFormShowParameter().getCustomParam("rules");
        assertEquals(1, rules.size());
        assertEquals("R1", ((Map<?, ?>) rules.get(0)).get("number"));
        assertEquals("1001", list.child().getFormShowParameter().getCustomParam("pkstr"));
        Host.setNow(BidBillDatesTest.date("2026-12-01 09:00"));
        // Closing with no data saves the refreshed status B and makes no order.
        list.closeChild(null);
        assertEquals("B", Db.get("sou_bidbill", 1001L).getString("bidstatus"));
        Host.setNow(BidBillDatesTest.date("2026-12-21 09:00"));
        // At a later clock, a reply with pkstr but no rule creates no order, yet 1002's stored
        // status is brought to B.
        list.operate("toorder").closeChild(Map.of("pkstr", "1001"));
        assertEquals("B", Db.get("sou_bidbill", 1002L).getString("bidstatus"));
        assertTrue(Db.all("pur_order").isEmpty());
        // With rule R1 one order is made for supplier 61, with row taxamount 214.70 = 2 × 107.35,
        // and it is linked to bill 1001 in the tracker.
        list.operate("toorder").closeChild(Map.of("rule", "R1", "pkstr", "1001"));
        assertTrue(list.log().contains("success: 已生成1张采购订单。"), list.log().toString());
        DynamicObject order = Db.all("pur_order").get(0);
        assertEquals(61L, order.getLong("supplier_id"));
        DynamicObject row = order.getDynamicObjectCollection("billentry").get(0);
        assertEquals(new BigDecimal("107.35"), row.getBigDecimal("taxprice"));
        assertEquals(new BigDecimal("214.70"), row.getBigDecimal("taxamount"));
        assertEquals(new HashSet<>(List.of(order.getPkValue())), BFTrackerServiceHelper.findTargetBills("sou_bidbill", new Long[] {1001L}).get("pur_order"));
        // After deleting the only rule no chooser opens and the no-rule message is shown, in the
        // same wording SouToEasServiceImp uses.
        Db.delete("botp_convertrule", Db.all("botp_convertrule").get(0).getPkValue());
        list = Host.openList("sou_bidbill", 1001L).operate("toorder");
        assertNull(list.child());
        assertEquals("message: 很抱歉，没有查询到可用的转换规则。", last(list));
    }
}
