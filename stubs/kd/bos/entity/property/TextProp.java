// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Text and combo fields: default "" or the metadata's default value. */
public class TextProp extends DynamicProperty {
    private final String def;

    public TextProp(String def) {
        this.def = def;
    }

    @Override
    public Object defaultValue(DynamicObject owner) {
        return def;
    }

    @Override
    public Object convert(Object value) {
        return value == null ? "" : value.toString();
    }
}
