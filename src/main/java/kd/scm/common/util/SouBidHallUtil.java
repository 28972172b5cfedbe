package kd.scm.common.util;

import java.util.Comparator;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class SouBidHallUtil {
    /**
     * Sorts quote rows in place by quotedate: order -1 newest first, any other order oldest first.
     * Rows without a date go last; rows of the same date keep their order.
     */
    public static void sortByQuoteDate(DynamicObjectCollection quotes, int order) {
        Comparator<Date> byDate = order == -1 ? Comparator.reverseOrder() : Comparator.naturalOrder();
        quotes.sort(Comparator.comparing(q -> q.getDate("quotedate"), Comparator.nullsLast(byDate)));
    }
}
