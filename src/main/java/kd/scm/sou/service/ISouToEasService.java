/*
 * Contract for verifying bills for EAS, for starting or choosing the conversion flow from that
 * verification, and for wording the polling result.
 */
package kd.scm.sou.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface ISouToEasService {
    Map<String, Object> verifyEASBill(DynamicObject[] bills, String entity, String entryName, String targetType, String targetName);

    Object toContractInfo(String flowServiceCode, Map<String, Object> verifyResult, Object[] inputs);

    String taskCallBack(Object taskResult);
}
