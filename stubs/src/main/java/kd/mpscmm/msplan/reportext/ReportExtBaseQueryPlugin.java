// Stand-in for the platform's report extension base (planning module): a query plug-in whose query is doQuery.
package kd.mpscmm.msplan.reportext;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;

public abstract class ReportExtBaseQueryPlugin extends AbstractReportListDataPlugin {

    @Override
    public DataSet query(ReportQueryParam param, Object selectedObj) throws Throwable {
        return doQuery(param, selectedObj);
    }

    public abstract DataSet doQuery(ReportQueryParam param, Object selectedObj) throws Throwable;

    public String getReportEntity(ReportQueryParam param) {
        return null;
    }
}
