/*
 * Tests the tocontract operation on a compare bill and on a bid confirmation: choosing the
 * conversion rule, starting a flow through IscFlowService, showing a job form, and reporting
 * verification or flow errors. Each test reloads contract.json and resets IscFlowService to accept
 * flows; refuse(text) makes later starts fail with that text. The helpers give the latest flow
 * started and the job form expected for it, whose instanceId equals the number of flows started so
 * far.
 */
package kd.scm.sou.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Db;
import standin.FormRun;
import standin.Host;
import standin.IscFlowService;

/** Contract push of a compare bill (two rules fit) and a bid confirmation (one rule). */
class ContractTest {
    @BeforeEach
    void setUp() {
        Db.reset();
        Db.load("contract.json");
        // Null means flow starts are accepted again after a test that refused them.
        IscFlowService.refuse(null);
    }

    private static List<Object> lastFlow() {
        // Wraps the latest flow record in a List so that it compares with List.of(flow name,
        // arguments).
        return List.of(IscFlowService.flows().get(IscFlowService.flows().size() - 1));
    }

    private static String job() {
        return "showForm: bos_jobform {instanceId=" + IscFlowService.flows().size() + ", time=20}";
    }

    @Test
    void severalRulesOpenChooserAndChosenRuleStartsFlowAndJob() {
        // Two rules fit, so a chooser opens and no flow starts until it closes.
        FormRun run = Host.open("sou_compare", 41L, null).operate("tocontract");
        assertEquals("showForm: pur_botp_list {pkstr=41, rules=[{name=比价单生成合同, number=R1}, "
                + "{name=比价单生成框架合同, number=R2}], tobilltype=contract}", run.log().get(run.log().size() - 1));
        int flows = IscFlowService.flows().size();
        run.closeChild(Map.of("rule", "R2"));
        assertEquals(flows + 1, IscFlowService.flows().size());
        // The flow receives the bill id and the number of the chosen rule.
        assertEquals(List.of("KD_SRM_SOU_COMPARE_CONTACT_ADD", List.of(41L, "R2")), lastFlow());
        assertTrue(run.log().containsAll(List.of(job(), "message: 合同生成流程已完成。")), run.log().toString());
    }

    @Test
    void oneRuleStartsFlowAndJobResultRefreshesForm() {
        // The bill number is edited without saving; once the job finishes, the form reloads and
        // shows the stored QR-1 again.
        FormRun run = Host.open("sou_bidbillcfm", 51L, null).set("billno", "QR-X").operate("tocontract");
        assertEquals(List.of("KD_SRM_SOU_BIDBILLCFM_CONTACT_ADD", List.of(51L, "R3")), lastFlow());
        assertEquals(List.of(job(), "message: 合同生成流程已完成。", "updateView"), run.log());
        assertEquals("QR-1", run.getModel().getValue("billno"));
    }

    @Test
    void failedVerificationShowsItsMessageAndStartsNothing() {
        // Without API configuration 1, verification fails, and all of its messages are joined by
        // newlines into one message.
        Db.delete("scm_apiconfig", 1L);
        int flows = IscFlowService.flows().size();
        FormRun run = Host.open("sou_bidbillcfm", 52L, null).operate("tocontract");
        assertEquals(List.of("message: 生成采购合同: 没有启用的EAS集成配置。\nQR-2：单据未审核。\nQR-2：第2行没有供应商。"), run.log());
        assertEquals(flows, IscFlowService.flows().size());
    }

    @Test
    void textResultsAreShown() {
        IscFlowService.refuse("EAS服务不可用");
        assertEquals(List.of("message: 启动合同流程失败：EAS服务不可用"), Host.open("sou_bidbillcfm", 51L, null).operate("tocontract").log());
        // Without rule 63, no conversion rule fits bill 51.
        Db.delete("botp_convertrule", 63L);
        assertEquals(List.of("message: 很抱歉，没有查询到可用的转换规则。"), Host.open("sou_bidbillcfm", 51L, null).operate("tocontract").log());
    }

    @Test
    void refusedFlowStartAfterChoosingShowsError() {
        FormRun run = Host.open("sou_compare", 41L, null).operate("tocontract");
        // Refusal is set after the chooser opens, so only the start made on closing fails.
        IscFlowService.refuse("EAS服务不可用");
        run.closeChild(Map.of("rule", "R1", "tobilltype", "contract"));
        assertEquals("error: EAS服务不可用", run.log().get(run.log().size() - 1));
        assertFalse(run.log().stream().anyMatch(l -> l.startsWith("showForm: bos_jobform")));
    }
}
