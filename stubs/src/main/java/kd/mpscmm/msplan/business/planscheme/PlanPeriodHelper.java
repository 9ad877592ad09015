// Stand-in for the platform's MPS planning module: builds the plan periods of a plan outlook
// (base data mpscmm_planoutlook). The outlook's lines, in order, each give a period type (D day,
// W week Monday to Sunday, M calendar month), a count and a show type; the periods follow each
// other from the plan date, the first one starting on the plan date itself.
package kd.mpscmm.msplan.business.planscheme;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.common.planscheme.model.PlanPeriod;

public class PlanPeriodHelper {

    /** Answers {success: Boolean, msg: String, planPeriods: List<PlanPeriod>}. */
    public static Map<String, Object> buildPlanPeriods(Object outlookPk, Date planDate) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.FALSE);
        if (outlookPk == null || planDate == null) {
            result.put("msg", ResManager.loadKDString("计划展示期或计划日期为空。", "PlanPeriodHelper_0", "mpscmm-msplan-business"));
            return result;
        }
        QFilter[] filters = new QFilter[] {new QFilter("id", "=", outlookPk)};
        if (!QueryServiceHelper.exists("mpscmm_planoutlook", filters)) {
            result.put("msg", ResManager.loadKDString("计划展示期不存在。", "PlanPeriodHelper_1", "mpscmm-msplan-business"));
            return result;
        }
        List<Object[]> lines = new ArrayList<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet(PlanPeriodHelper.class.getName(), "mpscmm_planoutlook",
                "entryentity.periodtype periodtype, entryentity.periodcount periodcount, entryentity.showtype showtype",
                filters, "entryentity.seq")) {
            for (Row row : ds) {
                if (row.getString("periodtype") != null) {
                    Object count = row.get("periodcount");
                    lines.add(new Object[] {row.getString("periodtype"), count == null ? 0 : ((Number) count).intValue(),
                            row.getString("showtype")});
                }
            }
        }
        Calendar cursor = Calendar.getInstance();
        cursor.setTime(planDate);
        cursor.set(Calendar.HOUR_OF_DAY, 0);
        cursor.set(Calendar.MINUTE, 0);
        cursor.set(Calendar.SECOND, 0);
        cursor.set(Calendar.MILLISECOND, 0);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat month = new SimpleDateFormat("yyyy-MM");
        List<PlanPeriod> periods = new ArrayList<>();
        for (Object[] line : lines) {
            String type = (String) line[0];
            if (!"D".equals(type) && !"W".equals(type) && !"M".equals(type)) {
                result.put("msg", String.format(ResManager.loadKDString("计划展示期的时段类型“%s”无效。", "PlanPeriodHelper_2",
                        "mpscmm-msplan-business"), type));
                return result;
            }
            for (int i = 0; i < (int) line[1]; i++) {
                Date start = cursor.getTime();
                if ("W".equals(type)) {
                    // days up to and including Sunday
                    cursor.add(Calendar.DAY_OF_MONTH, (Calendar.SATURDAY - cursor.get(Calendar.DAY_OF_WEEK) + 1) % 7);
                } else if ("M".equals(type)) {
                    cursor.set(Calendar.DAY_OF_MONTH, cursor.getActualMaximum(Calendar.DAY_OF_MONTH));
                }
                Date end = cursor.getTime();
                String name = "D".equals(type) ? day.format(start)
                        : "W".equals(type) ? day.format(start) + "~" + day.format(end) : month.format(start);
                periods.add(new PlanPeriod(name, start, end, (String) line[2]));
                cursor.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
        if (periods.isEmpty()) {
            result.put("msg", ResManager.loadKDString("计划展示期未设置时段。", "PlanPeriodHelper_3", "mpscmm-msplan-business"));
            return result;
        }
        result.put("success", Boolean.TRUE);
        result.put("planPeriods", periods);
        return result;
    }
}
