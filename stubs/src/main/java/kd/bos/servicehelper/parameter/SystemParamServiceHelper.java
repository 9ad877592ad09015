// Stand-in for the platform's parameter service: application parameters are rows of bos_appparam
// (appid, org, paramkey, paramvalue as JSON text), read from the database on every call.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {

    /** The parameters of the application for the organisation, by key; empty when none are stored. */
    public static Map<String, Object> loadAppParameterFromCache(AppParam appParam) {
        long orgId = appParam.getOrgId() == null ? 0L : appParam.getOrgId();
        QFilter filter = new QFilter("appid", "=", appParam.getAppId());
        filter.and(new QFilter("org", "=", orgId));
        Map<String, Object> params = new HashMap<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet(SystemParamServiceHelper.class.getName(), "bos_appparam",
                "paramkey, paramvalue", new QFilter[] {filter}, null)) {
            for (Row row : ds) {
                String value = row.getString("paramvalue");
                params.put(row.getString("paramkey"), value == null || value.isEmpty() ? null : JSON.parse(value));
            }
        }
        return params;
    }
}
