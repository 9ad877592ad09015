/*
 * Reads the MRP exception definitions (base data mrp_exceptiondef) of an organisation, so the
 * exception lists can count the red, yellow and green lights of the exception codes on a row.
 */
package kd.mmc.mrp.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.krpc.common.json.JSONObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ExceptionUtils {

    private static final String[] LIGHT_FIELDS = {"isredlight", "isyellowlight", "isgreenlight"};

    private ExceptionUtils() {
    }

    /**
     * The definitions created by the organisation, keyed by exception number; each value holds
     * isredlight, isyellowlight and isgreenlight as Boolean (getString gives "true" or "false").
     */
    public static Map<String, JSONObject> getExceptionInfoMap(long orgId) {
        Map<String, JSONObject> exceptionInfoMap = new HashMap<>(64);
        QFilter filter = new QFilter("createorg", "=", orgId);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(ExceptionUtils.class.getName(), "mrp_exceptiondef",
                "number," + String.join(",", LIGHT_FIELDS), new QFilter[]{filter}, null)) {
            for (Row row : dataSet) {
                JSONObject info = new JSONObject();
                for (String lightField : LIGHT_FIELDS) {
                    info.put(lightField, Boolean.TRUE.equals(row.getBoolean(lightField)));
                }
                exceptionInfoMap.put(row.getString("number"), info);
            }
        }
        return exceptionInfoMap;
    }
}
