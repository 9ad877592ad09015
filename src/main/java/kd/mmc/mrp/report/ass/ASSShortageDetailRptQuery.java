/*
 * Holds the same run-log, material-group and date-column key constants as
 * ASSShortageDetailRptNewQuery, under the same base query plugin, and overrides doQuery with its
 * own body.
 */
package kd.mmc.mrp.report.ass;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.mpscmm.msplan.reportext.ReportExtBaseQueryPlugin;

public class ASSShortageDetailRptQuery extends ReportExtBaseQueryPlugin {

    final static String ASS_LOG_FILTER = "asslogfilter";
    final static String MAT_GROUP_FILTER = "matgroupfilter";
    final static String SHOW_DAILY_COLUMNS = "showDailyColumns";
    final static String SHOW_WEEK_COLUMNS = "showWeekColumns";
    final static String ALL_SHOW_DATE_COLUMNS = "allShowDateColumns";
    final static String KEY_ASS_ID = "assid";
    final static String KEY_ASS_ENTRY_ID = "assentryid";

    @Override
    public DataSet doQuery(ReportQueryParam param, Object o) throws Throwable {
        return null;
    }

}
