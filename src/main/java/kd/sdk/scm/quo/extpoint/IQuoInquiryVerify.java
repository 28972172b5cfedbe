package kd.sdk.scm.quo.extpoint;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IQuoInquiryVerify {
    default void getQuoMaxEntry(DynamicObject inquiry, List<Long> supplierIds, Map<String, DynamicObject> entryTurnsMap) {
        // TODO [quote]
    }
}
