// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.servicehelper.botp;

import java.util.HashSet;
import java.util.Map;

import standin.Db;

public class BFTrackerServiceHelper {
    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] ids) {
        return Db.targets(entity, ids);
    }

    /** Records that the target bill was generated from the source bill. */
    public static void saveRelation(String sourceEntity, Long sourceId, String targetEntity, Long targetId) {
        Db.link(sourceEntity, sourceId, targetEntity, targetId);
    }
}
