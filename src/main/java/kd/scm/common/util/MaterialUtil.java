package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class MaterialUtil {
    /**
     * Fills an entry row's material data from the material record: the unit (its purchase unit,
     * else its base unit), the base unit and the name, where the entry has those fields.
     *
     * @param fieldKey the field whose change brings the material
     * @param entryKey the entry the row belongs to
     */
    public static void materialChanged(IDataModel model, String fieldKey, DynamicObject material, String entryKey, int row) {
        DynamicObject entryRow = model.getEntryRowEntity(entryKey, row);
        DynamicObject unit = material.getDynamicObject("purchaseunit");
        // The base unit goes first, so the unit change that follows can convert into it.
        Object[][] values = {{"basicunit", material.getDynamicObject("baseunit")},
            {"unit", unit != null ? unit : material.getDynamicObject("baseunit")}, {"materialnametext", material.getString("name")}};
        for (Object[] value : values) {
            if (entryRow.containsProperty((String) value[0])) {
                model.setValue((String) value[0], value[1], row);
            }
        }
    }
}
