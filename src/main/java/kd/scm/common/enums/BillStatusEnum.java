/*
 * Bill statuses as a stored one-letter code and display name; only AUDIT, code C, is defined.
 */
package kd.scm.common.enums;

public enum BillStatusEnum {
    AUDIT("C", "已审核");

    private final String val;
    private final String name;

    BillStatusEnum(String val, String name) {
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
