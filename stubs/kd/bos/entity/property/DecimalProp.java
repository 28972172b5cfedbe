// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Decimal fields: default BigDecimal.ZERO. */
public class DecimalProp extends DynamicProperty {
    @Override
    public Object defaultValue(DynamicObject owner) {
        return BigDecimal.ZERO;
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value.toString().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
    }
}
