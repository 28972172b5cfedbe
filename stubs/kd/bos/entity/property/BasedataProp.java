// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import standin.Db;

/**
 * A reference to a record of another entity. It holds the id until read, then the record loaded
 * from the database; a missing record reads as null while "<field>_id" still gives the id.
 */
public class BasedataProp extends DynamicProperty {
    private final String baseEntityId;

    public BasedataProp(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        long id = Long.parseLong(value.toString().isEmpty() ? "0" : value.toString());
        return id == 0L ? null : (Object) id;
    }

    @Override
    public Object getValue(DynamicObject owner) {
        Object v = owner.getRaw(getName());
        if (v instanceof Long) {
            DynamicObject ref = Db.get(baseEntityId, v);
            if (ref != null) {
                owner.putRaw(getName(), ref);
            }
            return ref;
        }
        return v;
    }

    public long getId(DynamicObject owner) {
        Object v = owner.getRaw(getName());
        return v instanceof DynamicObject ? ((Number) ((DynamicObject) v).getPkValue()).longValue() : v == null ? 0L : (Long) v;
    }

    public void setId(DynamicObject owner, Object id) {
        owner.putRaw(getName(), convert(id instanceof DynamicObject ? ((DynamicObject) id).getPkValue() : id));
    }
}
