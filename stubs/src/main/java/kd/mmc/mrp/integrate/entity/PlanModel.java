// Stand-in for the MRP calculation engine (a plain stand-in that does no kitting arithmetic): the
// plan scheme the run follows.
package kd.mmc.mrp.integrate.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class PlanModel {

    private DynamicObject plan;

    public static String getPlanType(DynamicObject plan) {
        return plan.getString("plantype");
    }

    public void setPlan(DynamicObject plan) {
        this.plan = plan;
    }

    public DynamicObject getPlan() {
        return plan;
    }
}
