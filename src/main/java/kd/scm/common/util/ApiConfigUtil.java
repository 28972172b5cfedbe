package kd.scm.common.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Whether an enabled integration configuration of a kind is stored (scm_apiconfig, by number). */
public class ApiConfigUtil {
    public static boolean hasEASConfig() {
        return hasConfig("EAS");
    }

    public static boolean hasCQScmConfig() {
        return hasConfig("CQ");
    }

    public static boolean hasXKScmConfig() {
        return hasConfig("XK");
    }

    private static boolean hasConfig(String number) {
        return QueryServiceHelper.exists("scm_apiconfig",
                new QFilter[] {new QFilter("number", "=", number).and("enable", "=", "1")});
    }
}
