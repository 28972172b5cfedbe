// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.servicehelper.botp;

import java.util.HashSet;
import java.util.Map;

import standin.Db;

public class BFTrackerServiceHelper {
    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] ids) {
        return Db.targets(entity, ids);
    }

    /** Writes the link record a push leaves from a source bill to the target bill made of it. */
    public static void saveLink(String source, Long sourceId, String target, Long targetId) {
        Db.link(source, sourceId, target, targetId);
    }
}
