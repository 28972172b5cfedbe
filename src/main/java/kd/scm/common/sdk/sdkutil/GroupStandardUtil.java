package kd.scm.common.sdk.sdkutil;

import kd.bos.list.ListShowParameter;

public class GroupStandardUtil {
    public static void getSupplierGroupStandard(ListShowParameter showParameter) {
        // TODO [bidbill]
    }

    public static void getMaterialGroupStandard(ListShowParameter showParameter, String appId) {
        // TODO [bidbill]
    }
}
