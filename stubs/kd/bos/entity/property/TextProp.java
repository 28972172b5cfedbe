// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Text and combo fields: default "". */
public class TextProp extends DynamicProperty {
    @Override
    public Object defaultValue(DynamicObject owner) {
        return "";
    }

    @Override
    public Object convert(Object value) {
        return value == null ? "" : value.toString();
    }
}
