// Stand-in for the platform API (kd.bos): not the real platform.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

/**
 * The in-memory database: records by entity and id (entry rows as lists, basedata as ids) and the
 * link records a push writes. Reads give fresh objects; only a save changes what is stored.
 */
public class Db {
    private static final Map<String, TreeMap<Long, Map<String, Object>>> TABLES = new HashMap<>();
    private static final List<Object[]> LINKS = new ArrayList<>();
    private static long nextId = 100000L;

    public static void reset() {
        TABLES.clear();
        LINKS.clear();
        nextId = 100000L;
    }

    /**
     * Loads {"<entity>": [records], "links": [[source entity, id, target entity, id]]} from a file
     * or, failing that, a classpath resource.
     */
    @SuppressWarnings("unchecked")
    public static void load(String path) {
        ObjectMapper mapper = new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
        try (InputStream in = new File(path).exists() ? new java.io.FileInputStream(path) : Db.class.getResourceAsStream("/" + path)) {
            if (in == null) {
                throw new IllegalArgumentException("no data file " + path);
            }
            Map<String, List<Object>> data = mapper.readValue(in, LinkedHashMap.class);
            for (Map.Entry<String, List<Object>> e : data.entrySet()) {
                for (Object rec : e.getValue()) {
                    if ("links".equals(e.getKey())) {
                        List<Object> l = (List<Object>) rec;
                        link(l.get(0).toString(), ((Number) l.get(1)).longValue(), l.get(2).toString(), ((Number) l.get(3)).longValue());
                    } else {
                        DynamicObject o = new DynamicObject(Meta.type(e.getKey()));
                        fill(o, (Map<String, Object>) rec);
                        save(o);
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(path, e);
        }
    }

    @SuppressWarnings("unchecked")
    private static void fill(DynamicObject o, Map<String, Object> rec) {
        rec.forEach((k, v) -> {
            if (o.getDataEntityType().getProperty(k) instanceof EntryProp) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(k);
                for (Object r : (List<Object>) v) {
                    fill(rows.addNew(), (Map<String, Object>) r);
                }
            } else {
                o.set(k, v);
            }
        });
        nextId = Math.max(nextId, o.getLong("id") + 1);
    }

    public static DynamicObject get(String entity, Object pk) {
        Map<String, Object> rec = table(entity).get(pk == null ? 0L : Long.valueOf(pk.toString()));
        return rec == null ? null : materialize(Meta.type(entity), rec);
    }

    public static List<DynamicObject> all(String entity) {
        List<DynamicObject> all = new ArrayList<>();
        table(entity).values().forEach(rec -> all.add(materialize(Meta.type(entity), rec)));
        return all;
    }

    /** Stores a copy of the object, giving it and its new rows an id and each row its seq. */
    public static void save(DynamicObject o) {
        table(o.getDataEntityType().getName()).put((Long) assignIds(o).getPkValue(), record(o));
    }

    public static void delete(String entity, Object pk) {
        table(entity).remove(Long.valueOf(pk.toString()));
    }

    private static DynamicObject assignIds(DynamicObject o) {
        if (((Number) o.getPkValue()).longValue() == 0L) {
            o.set("id", nextId++);
        }
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                int seq = 1;
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    assignIds(row).set("seq", seq++);
                }
            }
        }
        return o;
    }

    /** An entity that is "sameAs" another (quo_quote, sou_quote) is stored in that one's table. */
    private static TreeMap<Long, Map<String, Object>> table(String entity) {
        String same = Meta.file(entity) == null ? null : Meta.file(entity).path("sameAs").asText(null);
        return TABLES.computeIfAbsent(same == null ? entity : same, k -> new TreeMap<>());
    }

    private static Map<String, Object> record(DynamicObject o) {
        Map<String, Object> rec = new LinkedHashMap<>();
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                List<Object> rows = new ArrayList<>();
                o.getDynamicObjectCollection(p.getName()).forEach(r -> rows.add(record(r)));
                rec.put(p.getName(), rows);
            } else {
                rec.put(p.getName(), p instanceof BasedataProp ? ((BasedataProp) p).getId(o) : o.getRaw(p.getName()));
            }
        }
        return rec;
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject materialize(DynamicObjectType type, Map<String, Object> rec) {
        DynamicObject o = new DynamicObject(type);
        rec.forEach((k, v) -> {
            if (type.getProperty(k) instanceof EntryProp) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(k);
                ((List<Map<String, Object>>) v).forEach(r -> rows.add(materialize(rows.getDynamicObjectType(), r)));
            } else if (type.getProperty(k) != null) {
                o.putRaw(k, type.getProperty(k) instanceof BasedataProp && Long.valueOf(0L).equals(v) ? null : v);
            }
        });
        return o;
    }

    public static void link(String source, long sourceId, String target, long targetId) {
        LINKS.add(new Object[] {source, sourceId, target, targetId});
    }

    /** The bills linked downstream of the given ones, by target entity. */
    public static Map<String, HashSet<Long>> targets(String source, Long[] ids) {
        Map<String, HashSet<Long>> found = new HashMap<>();
        for (Object[] l : LINKS) {
            for (Long id : ids) {
                if (l[0].equals(source) && l[1].equals(id)) {
                    found.computeIfAbsent((String) l[2], k -> new HashSet<>()).add((Long) l[3]);
                }
            }
        }
        return found;
    }
}
