// Stand-in for the MRP calculation engine (a plain stand-in that does no kitting arithmetic):
// creates the calculation environment of a calculation log.
package kd.mmc.mrp.integrate;

import kd.bos.dataentity.entity.DynamicObject;

public class MRPIntegrateFactory {

    public static KDCloudASSEnv createMRPEnv(DynamicObject calcLog) {
        return new KDCloudASSEnv(calcLog);
    }
}
