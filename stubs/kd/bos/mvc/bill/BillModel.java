// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.mvc.bill;

import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.property.EntryProp;
import standin.Db;

public class BillModel extends AbstractFormDataModel {
    public BillModel(MainEntityType type, Consumer<Object> events) {
        super(type, events);
    }

    /** Reads the stored bill again; the form's unsaved values are dropped. */
    public void load(Object pk) {
        DynamicObject stored = Db.get(type.getName(), pk);
        if (stored == null) {
            throw new IllegalStateException("no " + type.getName() + " " + pk);
        }
        data = stored;
        current.clear();
        setDataChanged(false);
    }

    public Object getPKValue() {
        return data.getPkValue();
    }

    /** Replaces the data by a copy without ids: a new bill, status "A" where it has one. */
    public void copyData() {
        data = copy(data);
        if (type.getProperty("billstatus") != null) {
            data.set("billstatus", "A");
        }
        current.clear();
    }

    private static DynamicObject copy(DynamicObject src) {
        DynamicObject o = new DynamicObject(src.getDataEntityType());
        for (IDataEntityProperty p : src.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                src.getDynamicObjectCollection(p.getName()).forEach(r -> o.getDynamicObjectCollection(p.getName()).add(copy(r)));
            } else if (!"id".equals(p.getName())) {
                o.putRaw(p.getName(), src.getRaw(p.getName()));
            }
        }
        return o;
    }
}
