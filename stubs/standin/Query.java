// Stand-in for the platform API (kd.bos): not the real platform.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

/**
 * Runs the platform's queries over the database. When a selected, filtered or sorted field lies in
 * an entry, there is one context per entry row, else one per bill.
 */
public class Query {
    /**
     * Answers each query by loading every bill of the entity, then filtering and sorting them in
     * memory in Java; the platform's ORM instead turns a query into SQL that the database runs.
     */
    private final MainEntityType type;
    private final String entry;
    private final List<DynamicObject[]> contexts = new ArrayList<>();

    private Query(String entity, List<String> paths, QFilter[] filters, String orderBy) {
        type = Meta.type(entity);
        List<String> all = new ArrayList<>(paths);
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                all.addAll(f.properties());
            }
        }
        List<String[]> order = new ArrayList<>();
        for (String o : orderBy == null || orderBy.isBlank() ? new String[0] : orderBy.split(",")) {
            String[] p = o.trim().split("\\s+");
            order.add(p);
            all.add(p[0]);
        }
        String found = null;
        for (String p : all) {
            int dot = p.indexOf('.');
            if (dot > 0 && type.getProperty(p.substring(0, dot)) instanceof EntryProp) {
                found = p.substring(0, dot);
            }
        }
        entry = found;
        for (DynamicObject bill : Db.all(entity)) {
            List<DynamicObject> rows = entry == null ? Arrays.asList((DynamicObject) null) : bill.getDynamicObjectCollection(entry);
            for (DynamicObject row : rows) {
                DynamicObject[] ctx = {bill, row};
                if (filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(p -> value(ctx, p)))) {
                    contexts.add(ctx);
                }
            }
        }
        Comparator<DynamicObject[]> cmp = (a, b) -> 0;
        for (String[] o : order) {
            Comparator<DynamicObject[]> c = (a, b) -> QFilter.compare(value(a, o[0]), value(b, o[0]));
            cmp = cmp.thenComparing(o.length > 1 && "desc".equalsIgnoreCase(o[1]) ? c.reversed() : c);
        }
        contexts.sort(cmp);
    }

    private Object value(DynamicObject[] ctx, String path) {
        Object v = entry != null && path.startsWith(entry + ".") ? ctx[1].get(path.substring(entry.length() + 1)) : ctx[0].get(path);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    /** Flat rows keyed by the field text as written or by its alias; basedata give their id. */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        Map<String, String> keys = new LinkedHashMap<>();
        for (String f : fields.split(",")) {
            String[] p = f.trim().split("\\s+");
            if (!p[0].isEmpty()) {
                keys.put(p.length > 1 ? p[p.length - 1] : p[0], p[0]);
            }
        }
        Query q = new Query(entity, new ArrayList<>(keys.values()), filters, orderBy);
        DynamicObjectType rowType = new DynamicObjectType(entity, true);
        keys.keySet().forEach(k -> {
            DynamicProperty p = new DynamicProperty();
            p.init(k, null);
            rowType.addProperty(p);
        });
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (DynamicObject[] ctx : q.contexts) {
            DynamicObject row = new DynamicObject(rowType);
            keys.forEach((k, path) -> row.set(k, q.value(ctx, path)));
            result.add(row);
        }
        return result;
    }

    /** Whole bills that have a context matching the filters, in the order asked. */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject[] ctx : new Query(entity, new ArrayList<>(), filters, orderBy).contexts) {
            if (bills.stream().noneMatch(b -> b.getPkValue().equals(ctx[0].getPkValue()))) {
                bills.add(ctx[0]);
            }
        }
        return bills;
    }
}
