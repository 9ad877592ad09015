// Stand-in for the platform's MPS planning module: how a plan period shows its quantities, as the
// period's total or as the balance at the period's end.
package kd.mpscmm.common.enums;

public enum PlanPeriodShowTypeEnum {

    BY_TOTAL("A"),
    BY_END("B");

    private final String value;

    PlanPeriodShowTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
