// Stand-in for the MRP calculation engine (a plain stand-in that does no kitting arithmetic): the
// environment of one supply assessment run, holding its calculation log and its services.
package kd.mmc.mrp.integrate;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.ResDataModelCollection;

public class KDCloudASSEnv {

    private final DynamicObject calcLog;
    private final Map<Class<?>, Object> services;

    public KDCloudASSEnv(DynamicObject calcLog) {
        this.calcLog = calcLog;
        this.services = Map.of(CacheDatas.class, new CacheDatas(this), PlanModel.class, new PlanModel(),
                ResDataModelCollection.class, new ResDataModelCollection());
    }

    public DynamicObject getCalcLog() {
        return calcLog;
    }

    public <T> T getService(Class<T> type) {
        return type.cast(services.get(type));
    }
}
