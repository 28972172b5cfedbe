// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;

public class AttachmentServiceHelper {
    public static List<Map<String, Object>> getAttachments(String formId, Object pk, String panelKey) {
        return null; // TODO [compare]
    }
}
