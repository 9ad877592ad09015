// Stand-in for the MRP calculation engine (a plain stand-in that does no kitting arithmetic): the
// run's cache; init() reads the run's calculation log as saved in the database.
package kd.mmc.mrp.integrate.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.integrate.KDCloudASSEnv;

public class CacheDatas {

    private final KDCloudASSEnv env;
    private DynamicObject calcLog;

    public CacheDatas(KDCloudASSEnv env) {
        this.env = env;
    }

    public void init() {
        calcLog = BusinessDataServiceHelper.loadSingle(env.getCalcLog().getPkValue(), "mrp_assmaterial_log");
        if (calcLog == null) {
            throw new KDBizException(ResManager.loadKDString("运算日志未保存。", "CacheDatas_0", "mmc-mrp"));
        }
    }

    /** The saved calculation log; null before init(). */
    public DynamicObject getCalcLog() {
        return calcLog;
    }
}
