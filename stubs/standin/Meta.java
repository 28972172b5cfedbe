// Stand-in for the platform API (kd.bos): not the real platform.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;

/**
 * Reads the metadata of forms and entities from classpath resources metadata/<id>.json:
 * {"entity": data entity when it is another file's, "plugins": [...], "listPlugins": [...],
 * "fields": {"key": "kind[:basedata entity][=default][|display name]"}, "entries": {"entry": {fields}},
 * "controls": {"key": "kind[:argument]"}, "sameAs": entity whose fields an entity shares}. Kinds: text combo int long decimal amount price qty
 * bool date datetime basedata assistant.
 */
public class Meta {
    /**
     * Builds entity types from JSON files under metadata/ on the classpath and keeps each file and
     * each built type in static maps for the rest of the process, so later edits to a file are not
     * seen; the platform instead reads its form and entity metadata from its own metadata store,
     * not from classpath JSON.
     */
    private static final Map<String, JsonNode> FILES = new HashMap<>();
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    public static JsonNode file(String id) {
        return FILES.computeIfAbsent(id, k -> {
            try (InputStream in = Meta.class.getResourceAsStream("/metadata/" + k + ".json")) {
                return in == null ? null : new ObjectMapper().readTree(in);
            } catch (IOException e) {
                throw new IllegalStateException("metadata " + k, e);
            }
        });
    }

    /** The data entity a form works on. */
    public static String entityOf(String formId) {
        JsonNode f = file(formId);
        return f != null && f.has("entity") ? f.get("entity").asText() : formId;
    }

    public static MainEntityType type(String entity) {
        MainEntityType t = TYPES.get(entity);
        if (t == null) {
            JsonNode f = file(entity);
            if (f == null) {
                throw new IllegalArgumentException("no metadata for entity " + entity);
            }
            t = new MainEntityType(entity);
            f = f.has("sameAs") ? file(f.get("sameAs").asText()) : f;
            addFields(t, f.get("fields"));
            for (Iterator<Map.Entry<String, JsonNode>> it = f.path("entries").fields(); it.hasNext();) {
                Map.Entry<String, JsonNode> e = it.next();
                EntityType row = new EntityType(e.getKey());
                addFields(row, e.getValue());
                row.addProperty(prop("seq", "int"));
                t.addProperty(prop(e.getKey(), row));
            }
            TYPES.put(entity, t);
        }
        return t;
    }

    private static void addFields(DynamicObjectType t, JsonNode fields) {
        t.addProperty(prop("id", "long"));
        for (Iterator<Map.Entry<String, JsonNode>> it = fields == null ? null : fields.fields(); it != null && it.hasNext();) {
            Map.Entry<String, JsonNode> e = it.next();
            t.addProperty(prop(e.getKey(), e.getValue().asText()));
        }
    }

    private static DynamicProperty prop(String name, Object spec) {
        if (spec instanceof EntityType) {
            DynamicProperty p = new EntryProp((EntityType) spec);
            p.init(name, null);
            return p;
        }
        String[] s = spec.toString().split("\\|", 2);
        String[] def = s[0].split("=", 2);
        String[] kind = def[0].split(":", 2);
        DynamicProperty p;
        switch (kind[0]) {
            case "text": case "combo": p = new TextProp(def.length > 1 ? def[1] : ""); break;
            case "int": p = new IntegerProp(false); break;
            case "long": p = new IntegerProp(true); break;
            case "decimal": p = new DecimalProp(); break;
            case "amount": p = new AmountProp(); break;
            case "price": p = new PriceProp(); break;
            case "qty": p = new QtyProp(); break;
            case "bool": p = new BooleanProp(); break;
            case "date": p = new DateProp(); break;
            case "datetime": p = new DateTimeProp(); break;
            case "basedata": p = new BasedataProp(kind[1]); break;
            case "assistant": p = new AssistantProp(kind[1]); break;
            default: throw new IllegalArgumentException("field kind " + spec);
        }
        p.init(name, s.length > 1 ? s[1] : null);
        return p;
    }

    /** The field's kind as written, e.g. "combo" or "basedata:bd_material", or null. */
    public static String fieldKind(String entity, String field) {
        JsonNode f = file(entity).has("sameAs") ? file(file(entity).get("sameAs").asText()) : file(entity);
        JsonNode k = f.path("fields").get(field);
        for (Iterator<JsonNode> it = f.path("entries").elements(); k == null && it.hasNext();) {
            k = it.next().get(field);
        }
        return k == null ? null : k.asText().split("\\|")[0];
    }

    /** The control kind of a key that is not a field, e.g. "tab" or "html:file.html". */
    public static String controlKind(String formId, String key) {
        JsonNode f = file(formId);
        JsonNode c = f == null ? null : f.path("controls").get(key);
        return c == null ? null : c.asText();
    }

    public static Map<String, String> controls(String formId) {
        Map<String, String> all = new LinkedHashMap<>();
        file(formId).path("controls").fields().forEachRemaining(e -> all.put(e.getKey(), e.getValue().asText()));
        return all;
    }

    public static List<String> plugins(String formId, boolean list) {
        List<String> names = new ArrayList<>();
        JsonNode f = file(formId);
        if (f != null) {
            f.path(list ? "listPlugins" : "plugins").forEach(n -> names.add(n.asText()));
        }
        return names;
    }
}
