// Stand-in for the MRP calculation engine (a plain stand-in that does no kitting arithmetic): the
// kitting recalculation step. It runs on a prepared environment while holding the data mutex on
// the plan scheme record and ends the calculation log in status A (finished), or B (failed) when
// the plan scheme is locked by another run; it computes and writes no kitting results.
package kd.mmc.mrp.controlnode.framework.step.ass;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.MutexFactory;
import kd.bos.orm.ORM;
import kd.mmc.mrp.integrate.KDCloudASSEnv;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.ResDataModelCollection;

public class ASSReCaculateCPS {

    public void run(KDCloudASSEnv env) {
        DynamicObject calcLog = env.getService(CacheDatas.class).getCalcLog();
        DynamicObject plan = env.getService(PlanModel.class).getPlan();
        if (calcLog == null || plan == null || !env.getService(ResDataModelCollection.class).isReady()) {
            throw new KDBizException(ResManager.loadKDString("运算环境未准备好。", "ASSReCaculateCPS_0", "mmc-mrp"));
        }
        String planId = String.valueOf(plan.getPkValue());
        String planEntity = plan.getDataEntityType().getName();
        DataMutex mutex = MutexFactory.createDataMutex();
        if (!mutex.require(planId, planEntity, "edit")) {
            calcLog.set("calculatestatus", "B");
            ORM.create().save(calcLog);
            throw new KDBizException(String.format(ResManager.loadKDString("计划方案“%s”正被其他运算锁定。", "ASSReCaculateCPS_1", "mmc-mrp"),
                    plan.getString("number")));
        }
        try {
            calcLog.set("calculatestatus", "A");
            ORM.create().save(calcLog);
        } finally {
            mutex.release(planId, planEntity, "edit");
        }
    }
}
