package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class MaterialUtil {
    public static void materialChanged(IDataModel model, String fieldKey, DynamicObject material, String entryKey, int row) {
        // TODO [bidbill]
    }
}
