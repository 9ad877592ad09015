// Stand-in for the platform's report runtime: the rows a report list shows (row numbers start at 1).
package kd.bos.report;

public interface IReportListModel {

    int getRowCount();

    Object getValue(int row, String key);
}
