/*
 * Collects the distinct entity keys named in a notice template's placeholders.
 */
package kd.scm.pds.common.util;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PdsNoticeTplUtil {
    /**
     * Group 1 is the text before the first "$", which may contain no braces or "$". For example,
     * "{bill$billno}" yields "bill".
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^{}$]+)\\$[^{}]*\\}");

    /** The entity keys of the template's {entity$field} placeholders. */
    public static Set<String> getEntityKeySetByTpl(String template) {
        Set<String> keys = new HashSet<>();
        Matcher m = PLACEHOLDER.matcher(template);
        while (m.find()) {
            keys.add(m.group(1));
        }
        return keys;
    }
}
