// Stand-in for the platform's report runtime: the selection of a report list (row numbers start at 1).
package kd.bos.report;

public class ReportListEntryState {

    private final boolean selectAllRows;
    private final int[] selectedRows;

    public ReportListEntryState(boolean selectAllRows, int[] selectedRows) {
        this.selectAllRows = selectAllRows;
        this.selectedRows = selectedRows;
    }

    public boolean isSelectAllRows() {
        return selectAllRows;
    }

    public int[] getSelectedRows() {
        return selectedRows.clone();
    }
}
