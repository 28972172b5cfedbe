/*
 * Business statuses as a stored one-letter code and display name; only END, code E, is defined.
 */
package kd.scm.common.enums;

public enum BizStatusEnum {
    END("E", "已终止");

    private final String val;
    private final String name;

    BizStatusEnum(String val, String name) {
        this.val = val;
        this.name = name;
    }

    public String getVal() {
        return val;
    }

    public String getName() {
        return name;
    }
}
