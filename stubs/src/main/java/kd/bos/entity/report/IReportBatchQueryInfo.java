// Stand-in for the platform's report runtime: batch state of a report query (the rows of the batch being queried).
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.Row;

public interface IReportBatchQueryInfo {

    List<Row> getCurrentBatchRows();

    void setCountPerBatch(int countPerBatch);
}
