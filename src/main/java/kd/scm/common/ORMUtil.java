package kd.scm.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ORMUtil {
    /** Loads the bills matching a {field: {operator: value}} map, every condition joined by and. */
    public static DynamicObject[] load(String entity, String selectFields, Map<String, Map<String, Object>> filterMap) {
        return BusinessDataServiceHelper.load(entity, selectFields, toFilters(filterMap).toArray(new QFilter[0]));
    }

    /** The conditions of a {field: {operator: value}} map, one filter each. */
    public static List<QFilter> toFilters(Map<String, Map<String, Object>> filterMap) {
        List<QFilter> filters = new ArrayList<>();
        filterMap.forEach((field, conditions) -> conditions.forEach((op, value) -> filters.add(new QFilter(field, op, value))));
        return filters;
    }
}
