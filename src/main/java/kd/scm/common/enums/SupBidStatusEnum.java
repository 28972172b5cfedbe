/*
 * Supplier bid statuses as a stored code and display name: A is BEEXAMINING, B is BEENEXAMINED.
 */
package kd.scm.common.enums;

public enum SupBidStatusEnum {
    BEEXAMINING("A", "待资审"),
    BEENEXAMINED("B", "资审通过");

    private final String val;
    private final String name;

    SupBidStatusEnum(String val, String name) {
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
