package kd.scm.sou.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class SouContactChangeUtil {
    /** Puts the supplier contact's phone and email into the bill's supphone and supemail. */
    public static void ContactChange(IDataModel model, DynamicObject contact) {
        model.setValue("supphone", contact.getString("phone"));
        model.setValue("supemail", contact.getString("email"));
    }
}
