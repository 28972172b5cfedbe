package kd.scm.sou.service;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.sou.formplugin.task.SouTask;

public class SouToEasServiceImp implements ISouToEasService {
    /**
     * A contract needs an enabled EAS configuration and audited bills whose entry rows all have a
     * supplier. The result also carries the entity and target type the conversion rules are
     * looked up by.
     */
    @Override
    public Map<String, Object> verifyEASBill(DynamicObject[] bills, String entity, String entryName, String targetType,
            String targetName) {
        List<String> errors = new ArrayList<>();
        if (!ApiConfigUtil.hasEASConfig()) {
            errors.add(text("没有启用的EAS集成配置。", "SouToEasServiceImp_0"));
        }
        for (DynamicObject bill : bills) {
            String billno = bill.getString("billno");
            if (!BillStatusEnum.AUDIT.getVal().equals(bill.getString("billstatus"))) {
                errors.add(MessageFormat.format(text("{0}：单据未审核。", "SouToEasServiceImp_1"), billno));
            }
            int seq = 0;
            for (DynamicObject row : bill.getDynamicObjectCollection(entryName)) {
                seq++;
                if (row.getLong("supplier_id") == 0L) {
                    errors.add(MessageFormat.format(text("{0}：第{1}行没有供应商。", "SouToEasServiceImp_2"), billno, seq));
                }
            }
            if (seq == 0) {
                errors.add(MessageFormat.format(text("{0}：没有分录。", "SouToEasServiceImp_3"), billno));
            }
        }
        Map<String, Object> result = new HashMap<>(8);
        result.put("succed", String.valueOf(errors.isEmpty()));
        result.put("title", MessageFormat.format(text("生成{0}", "SouToEasServiceImp_4"), targetName));
        result.put("message", String.join("\n", errors));
        result.put("entity", entity);
        result.put("tobilltype", targetType);
        return result;
    }

    /**
     * For verified bills (inputs[0]: their ids): the conversion rules of their entity and target
     * type decide. Several give the chooser's parameters, one starts the flow with the ids and the
     * rule number and gives its instance id, none or a refused start gives a text. A failed
     * verification gives null.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Object toContractInfo(String flowServiceCode, Map<String, Object> verifyResult, Object[] inputs) {
        if (!"true".equals(verifyResult.get("succed"))) {
            return null;
        }
        List<Object> ids = (List<Object>) inputs[0];
        List<Object> rules = new ArrayList<>();
        QueryServiceHelper.query("botp_convertrule", "number,name", new QFilter("source", "=", verifyResult.get("entity"))
                .and("target", "=", verifyResult.get("tobilltype")).toArray(), "number").forEach(rule -> {
                    Map<String, Object> item = new HashMap<>(2);
                    item.put("number", rule.getString("number"));
                    item.put("name", rule.getString("name"));
                    rules.add(item);
                });
        if (rules.isEmpty()) {
            return text("很抱歉，没有查询到可用的转换规则。", "SouToEasServiceImp_5");
        }
        if (rules.size() > 1) {
            Map<String, Object> chooser = new HashMap<>(4);
            chooser.put("rules", rules);
            chooser.put("tobilltype", verifyResult.get("tobilltype"));
            chooser.put("pkstr", CommonUtil.objs2str(ids.toArray()));
            return chooser;
        }
        List<Object> flowInputs = new ArrayList<>(ids);
        flowInputs.add(((Map<String, Object>) rules.get(0)).get("number"));
        try {
            return DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "start", flowServiceCode, flowInputs);
        } catch (RuntimeException e) {
            return MessageFormat.format(text("启动合同流程失败：{0}", "SouToEasServiceImp_6"), e.getMessage());
        }
    }

    /** The text for the polling task's result: the flow finished, or not yet. */
    @Override
    public String taskCallBack(Object taskResult) {
        if (!(taskResult instanceof Map)) {
            return null;
        }
        Map<?, ?> result = (Map<?, ?>) taskResult;
        if (SouTask.FINISHED.equals(result.get("status"))) {
            return text("合同生成流程已完成。", "SouToEasServiceImp_7");
        }
        return MessageFormat.format(text("合同生成流程{0}尚未完成，请稍后查看。", "SouToEasServiceImp_8"),
                String.valueOf(result.get("instanceId")));
    }

    private static String text(String text, String key) {
        return ResManager.loadKDString(text, key, "scm-sou-formplugin", new Object[0]);
    }
}
