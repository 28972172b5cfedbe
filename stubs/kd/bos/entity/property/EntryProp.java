// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;

/** An entry: the rows of its item type. */
public class EntryProp extends DynamicProperty {
    private final EntityType itemType;

    public EntryProp(EntityType itemType) {
        this.itemType = itemType;
    }

    public EntityType getItemType() {
        return itemType;
    }

    @Override
    public Object defaultValue(DynamicObject owner) {
        return new DynamicObjectCollection(itemType, owner);
    }
}
