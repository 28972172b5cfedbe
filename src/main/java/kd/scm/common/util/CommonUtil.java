package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CommonUtil {
    /** The value as a number; null or blank is zero. */
    public static BigDecimal getBigDecimalPro(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }

    /** The ids joined with ",". */
    public static String objs2str(Object[] objs) {
        return Stream.of(objs).map(String::valueOf).collect(Collectors.joining(","));
    }

    /** The text split on the separator; numeric parts become Long ids. */
    public static Object[] str2objs(String str, String separator) {
        return Stream.of(str.split(separator)).map(String::trim).filter(s -> !s.isEmpty())
                .map(s -> s.matches("-?\\d+") ? (Object) Long.valueOf(s) : s).toArray();
    }

    public static String integerList2str(List<Integer> list) {
        return list.stream().map(String::valueOf).collect(Collectors.joining(","));
    }
}
