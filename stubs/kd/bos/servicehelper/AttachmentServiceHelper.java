// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** The attachments stored for a bill's attachment panel (bos_attachment). */
public class AttachmentServiceHelper {
    public static List<Map<String, Object>> getAttachments(String formId, Object pk, String panelKey) {
        QFilter filter = new QFilter("formid", "=", formId).and("interid", "=", pk).and("panel", "=", panelKey);
        List<Map<String, Object>> atts = new ArrayList<>();
        for (DynamicObject att : QueryServiceHelper.query("bos_attachment", "id,name,url,size", filter.toArray(), "id")) {
            // Each map holds only id, name, url and size; the platform's attachment maps carry
            // more keys.
            Map<String, Object> one = new LinkedHashMap<>();
            for (String key : new String[] {"id", "name", "url", "size"}) {
                one.put(key, att.get(key));
            }
            atts.add(one);
        }
        return atts;
    }
}
