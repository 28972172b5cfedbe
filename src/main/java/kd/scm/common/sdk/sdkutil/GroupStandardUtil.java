/*
 * Both public methods end in setGroupStandard, which queries one entity's standards ordered by id
 * and writes the chosen standard's id into the list parameter's custom params under groupStandard.
 */
package kd.scm.common.sdk.sdkutil;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Gives an F7 list the group standard its groups are shown by (bd_groupstandard). */
public class GroupStandardUtil {
    public static void getSupplierGroupStandard(ListShowParameter showParameter) {
        setGroupStandard(showParameter, "bd_supplier", null);
    }

    public static void getMaterialGroupStandard(ListShowParameter showParameter, String appId) {
        setGroupStandard(showParameter, "bd_material", appId);
    }

    /** The standard of the app where there is one, else the entity's default standard. */
    private static void setGroupStandard(ListShowParameter showParameter, String entity, String appId) {
        DynamicObjectCollection standards = QueryServiceHelper.query("bd_groupstandard", "id,app,isdefault",
                new QFilter("entity", "=", entity).toArray(), "id");
        DynamicObject chosen = null;
        for (DynamicObject standard : standards) {
            // An app match is taken at once and ends the loop; the supplier method passes a null
            // app id, so it can only ever get a default.
            if (appId != null && appId.equals(standard.getString("app"))) {
                chosen = standard;
                break;
            }
            // Only the first default by id is kept; e.g. defaults with ids 5 and 9 and no app
            // match give 5.
            if (chosen == null && standard.getBoolean("isdefault")) {
                chosen = standard;
            }
        }
        // With neither an app match nor a default, the list parameter is left without a group
        // standard.
        if (chosen != null) {
            showParameter.setCustomParam("groupStandard", chosen.getLong("id"));
        }
    }
}
