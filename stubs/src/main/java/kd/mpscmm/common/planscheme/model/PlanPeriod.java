// Stand-in for the platform's MPS planning module: one plan period (first and last day inclusive)
// with its name and show type (a PlanPeriodShowTypeEnum value).
package kd.mpscmm.common.planscheme.model;

import java.util.Date;

public class PlanPeriod {

    private final String name;
    private final Date startDate;
    private final Date endDate;
    private final String showType;

    public PlanPeriod(String name, Date startDate, Date endDate, String showType) {
        this.name = name;
        this.startDate = startDate;
        this.endDate = endDate;
        this.showType = showType;
    }

    public String getName() {
        return name;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getShowType() {
        return showType;
    }
}
