/*
 * Receives the rows of an import sheet one at a time from ExcelEventParser. Rows are numbered as
 * in Excel, from 1, so a sheet whose first row is empty has its header in row 2; rows that hold no
 * cell at all are not reported. While a row is read, rows collects one text per column: blank or
 * missing cells give "", and once colNames holds the header (a subclass sets it) every row has
 * exactly that many texts, cells to the right of the header being dropped. A row whose cells are
 * all blank leaves rows empty. endRow is the subclass's hook for each finished row.
 */
package kd.mmc.mrp.report.rpt.impt.util;

import java.util.ArrayList;
import java.util.List;

public abstract class FctSheetContentHandler {

    /**
     * Texts of the current row, by column index from 0.
     */
    protected List<String> rows = new ArrayList<>();

    /**
     * Header texts; while null, a row ends at its last non-blank cell.
     */
    protected List<String> colNames;

    /**
     * Set by a subclass when the sheet cannot be imported; it stays set for the rest of the sheet.
     */
    protected boolean isError;

    /**
     * Columns from this index on are never read, whatever the sheet holds.
     */
    private final int maxColumnCount;

    protected FctSheetContentHandler(int maxColumnCount) {
        this.maxColumnCount = maxColumnCount;
    }

    /**
     * Called once the current row's texts are in rows.
     */
    protected abstract void endRow(int rowNum);

    void startRow() {
        rows = new ArrayList<>();
    }

    /**
     * Stores a cell's text at its column, filling skipped columns with "".
     */
    void cell(int colIndex, String text) {
        int width = colNames == null ? maxColumnCount : Math.min(colNames.size(), maxColumnCount);
        if (colIndex >= width || text == null || text.isEmpty()) {
            return;
        }
        while (rows.size() < colIndex) {
            rows.add("");
        }
        rows.add(text);
    }

    void finishRow(int rowNum) {
        if (!rows.isEmpty() && colNames != null) {
            while (rows.size() < Math.min(colNames.size(), maxColumnCount)) {
                rows.add("");
            }
        }
        endRow(rowNum);
    }
}
