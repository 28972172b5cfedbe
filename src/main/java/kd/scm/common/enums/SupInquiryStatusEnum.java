/*
 * Supplier inquiry statuses as a stored code and display name: A is WAITQUOTE, C is
 * NOTQUOTEDPRICE.
 */
package kd.scm.common.enums;

public enum SupInquiryStatusEnum {
    WAITQUOTE("A", "待报价"),
    NOTQUOTEDPRICE("C", "不报价");

    private final String val;
    private final String name;

    SupInquiryStatusEnum(String val, String name) {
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
