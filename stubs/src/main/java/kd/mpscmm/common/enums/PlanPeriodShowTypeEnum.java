// Stand-in for the platform's MPS planning module: how a plan period shows its quantities (A: as the
// period's total).
package kd.mpscmm.common.enums;

public enum PlanPeriodShowTypeEnum {

    BY_TOTAL("A");

    private final String value;

    PlanPeriodShowTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
