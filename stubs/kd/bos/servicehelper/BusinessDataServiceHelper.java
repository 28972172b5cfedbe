// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Db;
import standin.Meta;
import standin.Query;

/** Loads whole objects; the field lists are not needed here, every field is loaded. */
public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return load(entity, fields, filters, null);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        return Query.load(entity, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return Db.get(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Db.get(entity, pk);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        Map<Object, DynamicObject> found = new LinkedHashMap<>();
        Query.load(entity, filters, null).forEach(o -> found.put(o.getPkValue(), o));
        return found;
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Meta.type(entity));
    }

    /** References are read from the database when first used, so there is nothing to load. */
    public static void loadRefence(Object[] objects, DynamicObjectType type) {
    }
}
