// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.list;

import java.util.ArrayList;

/** The primary keys of the rows a user selected in a list. */
public class ListSelectedRowCollection extends ArrayList<Object> {
    public Object[] getPrimaryKeyValues() {
        return toArray();
    }
}
