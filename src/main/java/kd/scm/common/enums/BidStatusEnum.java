package kd.scm.common.enums;

/** Bid statuses: the lower-case code followed by "tab" names the status page of the bid bill. */
public enum BidStatusEnum {
    ENROLMENT("A", "报名中"),
    DEADLINE("B", "报名截止"),
    BEENEXAMINED("C", "已资审"),
    BIDDING("D", "竞价中"),
    EVALUATING("G", "评标中"),
    CONFIRMED("H", "已定标");

    private final String val;
    private final String name;

    BidStatusEnum(String val, String name) {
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
