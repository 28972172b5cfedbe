package kd.scm.common.util;

import java.util.List;

public class OrgUtil {
    public static List<Long> getAllPurViewPermissionOrgs(String entity) {
        return null; // TODO [bidbill]
    }
}
