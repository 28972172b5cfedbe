/*
 * Builds comma-separated select lists from entity metadata and collects ids from rows; the header
 * and entry lists both come from fields(), which differs only in the prefix it puts on each name.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class DynamicObjectUtil {
    /** The entity's header fields as a select list; with basedata names, "<field>.name" too. */
    public static String getSelectfields(String entity, boolean withBasedataName) {
        return fields(EntityMetadataCache.getDataEntityType(entity), "", withBasedataName);
    }

    /** The select list with the fields of one entry added as "<entry>.<field>". */
    public static String getEntrySelectfields(String selectFields, String entity, String entry, boolean withBasedataName) {
        DynamicObjectType rowType = EntityMetadataCache.getDataEntityType(entity).getAllEntities().get(entry);
        // selectFields is expected to be non-empty, since the entry fields are appended to it
        // after a comma.
        return selectFields + "," + fields(rowType, entry + ".", withBasedataName);
    }

    private static String fields(DynamicObjectType type, String prefix, boolean withBasedataName) {
        StringJoiner fields = new StringJoiner(",");
        for (IDataEntityProperty p : type.getProperties()) {
            // Entry properties are skipped, so a header list holds no entry rows and an entry list
            // no nested entries.
            if (!(p instanceof EntryProp)) {
                fields.add(prefix + p.getName());
                // E.g. basedata field supplier gives supplier,supplier.name, or with prefix entry.
                // gives entry.supplier,entry.supplier.name.
                if (withBasedataName && p instanceof BasedataProp) {
                    fields.add(prefix + p.getName() + ".name");
                }
            }
        }
        return fields.toString();
    }

    /** The Long values of a field over the rows. */
    public static List<Long> col2ListId(DynamicObjectCollection col, String field) {
        List<Long> ids = new ArrayList<>(col.size());
        for (DynamicObject row : col) {
            // One getLong per row, so the list keeps row order and duplicates.
            ids.add(row.getLong(field));
        }
        return ids;
    }
}
