/*
 * Entry row statuses, each pairing a stored one-letter code with its display name; only COMMON,
 * code A.
 */
package kd.scm.common.enums;

public enum BillEntryStatusEnum {
    COMMON("A", "正常");

    private final String val;
    private final String name;

    BillEntryStatusEnum(String val, String name) {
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
