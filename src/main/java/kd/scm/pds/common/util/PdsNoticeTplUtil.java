package kd.scm.pds.common.util;

import java.util.HashSet;
import java.util.Set;

public class PdsNoticeTplUtil {
    public static Set<String> getEntityKeySetByTpl(String template) {
        return new HashSet<>(); // TODO [detail]
    }
}
