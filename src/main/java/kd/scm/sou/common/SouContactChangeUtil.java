package kd.scm.sou.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class SouContactChangeUtil {
    public static void ContactChange(IDataModel model, DynamicObject contact) {
        // TODO [bidbill]
    }
}
