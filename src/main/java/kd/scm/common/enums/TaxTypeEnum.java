/*
 * Price tax types as a stored digit code and display name: 1 and 3 are tax-inclusive unit prices,
 * 2 tax-exclusive.
 */
package kd.scm.common.enums;

public enum TaxTypeEnum {
    TAXSEXPRICE_INTAX("1", "含税单价"),
    TAXSEXPRICE_EXTAX("2", "不含税单价"),
    TAXSINPRICE_INTAX("3", "含税单价（价内税）");

    private final String val;
    private final String name;

    TaxTypeEnum(String val, String name) {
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
