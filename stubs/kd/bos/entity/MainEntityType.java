// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

/** The type of a bill or basedata record: its header properties and its entries. */
public class MainEntityType extends EntityType {
    public MainEntityType(String name) {
        super(name);
    }

    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof EntryProp) {
                all.put(p.getName(), ((EntryProp) p).getItemType());
            }
        }
        return all;
    }

    /** The property of that name on the header or on any entry. */
    public DynamicProperty findProperty(String name) {
        for (EntityType t : getAllEntities().values()) {
            if (t.getProperty(name) != null) {
                return t.getProperty(name);
            }
        }
        return null;
    }

    /** The entry holding a property of that name, or null for a header property. */
    public String entryOf(String name) {
        for (Map.Entry<String, EntityType> e : getAllEntities().entrySet()) {
            if (e.getValue() != this && e.getValue().getProperty(name) != null) {
                return getProperty(name) == null ? e.getKey() : null;
            }
        }
        return null;
    }
}
