package kd.scm.sou.formplugin.ext;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.sou.formplugin.SouCompareAssistantBatchPlugin;

public class AdoptionModel {
    public AdoptionModel(String formId) {
        // TODO [adopt]
    }

    public void initDataSource(String entity, Map<String, Map<String, Object>> params, String orderBy,
            Map<String, Object> blackMap, String operation) {
        // TODO [adopt]
    }

    public AdoptionModel getRule() {
        return this; // TODO [adopt]
    }

    public String getRule(String operation) {
        return operation; // TODO [adopt]
    }

    public void adoptByRule(DynamicObject inquiry, String rule, Object filter) {
        // TODO [adopt]
    }

    public Object[] toTargetBill(String inquiryNo, DynamicObject target, SouCompareAssistantBatchPlugin plugin) {
        return new Object[0]; // TODO [adopt]
    }
}
