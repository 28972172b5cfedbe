// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Whole numbers: int, or long when made with long = true. */
public class IntegerProp extends DynamicProperty {
    private final boolean isLong;

    public IntegerProp(boolean isLong) {
        this.isLong = isLong;
    }

    @Override
    public Object defaultValue(DynamicObject owner) {
        return convert(null);
    }

    @Override
    public Object convert(Object value) {
        long v = value == null || value.toString().isEmpty() ? 0L : new BigDecimal(value.toString()).longValue();
        return isLong ? (Object) v : (Object) (int) v;
    }
}
