// Stand-in for the platform's report runtime: the parameters of one report query (filter, custom params, batch state).
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;

/**
 * Holds the filter, custom params and batch state; rows per batch default to
 * DEFAULT_COUNT_PER_BATCH until set, and the current batch rows stay null until
 * setCurrentBatchRows.
 */
public class ReportQueryParam {

    /** Rows per batch when the query plug-in does not set it. */
    public static final int DEFAULT_COUNT_PER_BATCH = 10000;

    private FilterInfo filter = new FilterInfo();
    private Map<String, Object> customParam = new HashMap<>();
    private final BatchInfo batchInfo = new BatchInfo();

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }

    public IReportBatchQueryInfo byBatchInfo() {
        return batchInfo;
    }

    public int getCountPerBatch() {
        return batchInfo.countPerBatch;
    }

    public void setCurrentBatchRows(List<Row> rows) {
        batchInfo.rows = rows;
    }

    private static class BatchInfo implements IReportBatchQueryInfo {

        private int countPerBatch = DEFAULT_COUNT_PER_BATCH;
        private List<Row> rows;

        @Override
        public List<Row> getCurrentBatchRows() {
            return rows;
        }

        @Override
        public void setCountPerBatch(int countPerBatch) {
            this.countPerBatch = countPerBatch;
        }
    }
}
