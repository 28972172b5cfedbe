// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A condition on a property, joined with others by and/or from left to right. Values are compared
 * by value: numbers and numeric text as numbers, dates as dates, the rest as text.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public QFilter and(QFilter other) {
        nests.add(new Object[] {true, other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[] {false, other});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Every property this filter and its joined filters read. */
    public List<String> properties() {
        List<String> all = new ArrayList<>();
        all.add(property);
        nests.forEach(n -> all.addAll(((QFilter) n[1]).properties()));
        return all;
    }

    public boolean test(Function<String, Object> values) {
        boolean result = matches(values.apply(property));
        for (Object[] n : nests) {
            result = (Boolean) n[0] ? result && ((QFilter) n[1]).test(values) : result || ((QFilter) n[1]).test(values);
        }
        return result;
    }

    private boolean matches(Object v) {
        switch (cp) {
            case "=": return compare(v, value) == 0;
            case "!=": case "<>": return compare(v, value) != 0;
            case ">": return v != null && compare(v, value) > 0;
            case ">=": return v != null && compare(v, value) >= 0;
            case "<": return v != null && compare(v, value) < 0;
            case "<=": return v != null && compare(v, value) <= 0;
            case "in": return values().stream().anyMatch(x -> compare(v, x) == 0);
            case "not in": return values().stream().noneMatch(x -> compare(v, x) == 0);
            case "like": return v != null && v.toString().matches(value.toString().replace("%", ".*").replace("_", "."));
            case "is null": return v == null || "".equals(v);
            default: throw new IllegalArgumentException("operator " + cp);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        // Numeric text becomes a number here, so "10" sorts after "9"; a database comparing a text
        // column compares text and puts "10" before "9".
        if (v instanceof Number || v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(v.toString());
        }
        return v;
    }

    /** Orders two values as the database would; null comes first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal || a instanceof Date && b instanceof Date) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(property + " " + cp + " " + value);
        nests.forEach(n -> s.append((Boolean) n[0] ? " and " : " or ").append(n[1]));
        return s.toString();
    }
}
