package kd.scm.sou.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class SouToEasServiceImp implements ISouToEasService {
    @Override
    public Map<String, Object> verifyEASBill(DynamicObject[] bills, String entity, String entryName, String targetType,
            String targetName) {
        return new HashMap<>(); // TODO [contract]
    }

    @Override
    public Object toContractInfo(String flowServiceCode, Map<String, Object> verifyResult, Object[] inputs) {
        return null; // TODO [contract]
    }

    @Override
    public String taskCallBack(Object taskResult) {
        return null; // TODO [contract]
    }
}
