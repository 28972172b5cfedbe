package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class SouBidHallUtil {
    public static void sortByQuoteDate(DynamicObjectCollection quotes, int order) {
        // TODO [hall]
    }
}
