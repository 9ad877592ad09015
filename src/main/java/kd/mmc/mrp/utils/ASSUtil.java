/*
 * Settings of the supply capability assessment (ASS) read from the MRP application parameters.
 */
package kd.mmc.mrp.utils;

import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class ASSUtil {

    /**
     * Application id of the MRP parameters.
     */
    private static final String MRP_APP_ID = "0MBBBZ1L5IAW";

    /**
     * Parameter holding the business plan the kitting recalculation runs with, like
     * materialgroupstandard a map with the plan's id.
     */
    private static final String RECALC_BIZ_PLAN = "recalcbizplan";

    private ASSUtil() {
    }

    /**
     * Id of the organisation's recalculation business plan, or 0 when none is set.
     */
    public static long getReCalcBizPlanId(long orgId) {
        Map<String, Object> mrpParam = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(MRP_APP_ID, orgId));
        Map<?, ?> bizPlan = (Map<?, ?>) mrpParam.get(RECALC_BIZ_PLAN);
        if (bizPlan == null || bizPlan.get("id") == null) {
            return 0L;
        }
        return ((Number) bizPlan.get("id")).longValue();
    }
}
