// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A property of a type; subclasses convert values to their type and give its default. */
public class DynamicProperty implements IDataEntityProperty {
    private String name;
    private LocaleString displayName;

    public void init(String name, String displayName) {
        this.name = name;
        this.displayName = new LocaleString(displayName == null ? name : displayName);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public Object defaultValue(DynamicObject owner) {
        return null;
    }

    public Object convert(Object value) {
        return value;
    }

    public Object getValue(DynamicObject owner) {
        return owner.getRaw(name);
    }

    public void setValue(DynamicObject owner, Object value) {
        owner.putRaw(name, convert(value));
    }
}
