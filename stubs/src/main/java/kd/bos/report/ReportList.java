// Stand-in for the platform's report runtime: the report list control (shown rows and columns, selection,
// link listeners, and what packageData and setCellStyleRules decided). Row numbers start at 1.
package kd.bos.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.report.events.CellStyleRule;

public class ReportList extends Control {

    private List<Map<String, Object>> rows = new ArrayList<>();
    private List<AbstractReportColumn> columns = new ArrayList<>();
    private AbstractReportListModel model = new AbstractReportListModel(rows, Map.of()) { };
    private boolean selectAll;
    private int[] selectedRows = {};
    private final List<HyperLinkClickListener> linkListeners = new ArrayList<>();
    private final Map<Integer, Set<String>> noLinks = new HashMap<>();
    private final Map<Integer, Set<String>> noMerges = new HashMap<>();
    private List<CellStyleRule> cellStyleRules = new ArrayList<>();

    /** Shows the result of a search, each base-data property column filled from its row's base data; the selection is cleared. */
    public void show(List<Map<String, Object>> rows, List<AbstractReportColumn> columns, Map<String, String> columnEntities,
            Map<String, String[]> columnProperties) {
        this.rows = rows;
        this.columns = columns;
        this.model = new AbstractReportListModel(rows, columnEntities) { };
        for (Map<String, Object> row : rows) {
            for (Map.Entry<String, String[]> column : columnProperties.entrySet()) {
                Object id = row.get(column.getValue()[0]);
                DynamicObject basedata = id == null ? null : model.load(columnEntities.get(column.getValue()[0]), id);
                row.put(column.getKey(), basedata == null ? null : basedata.get(column.getValue()[1]));
            }
        }
        selectAll = false;
        selectedRows = new int[0];
        noLinks.clear();
        noMerges.clear();
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    public IReportListModel getReportModel() {
        return model;
    }

    public ReportListEntryState getEntryState() {
        return new ReportListEntryState(selectAll, selectedRows);
    }

    /**
     * The focusRow argument is ignored in this stub, which only records the selected rows, while
     * the platform's list also moves the focus to that row.
     */
    public void selectRows(int[] rows, int focusRow) {
        selectAll = false;
        selectedRows = rows.clone();
    }

    public void selectAllRows() {
        selectAll = true;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        linkListeners.add(listener);
    }

    /** The user clicks the link in a cell; false when the column is no link column or packageData took the link off that cell. */
    public boolean linkClick(int row, String fieldKey) {
        boolean link = ReportView.leaves(columns).stream().anyMatch(c -> c instanceof ReportColumn
                && ((ReportColumn) c).isHyperlink() && fieldKey.equals(c.getFieldKey()));
        if (!link || getNoLinks(row).contains(fieldKey)) {
            return false;
        }
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, fieldKey, row);
        for (HyperLinkClickListener listener : new ArrayList<>(linkListeners)) {
            listener.hyperLinkClick(e);
        }
        return true;
    }

    public Set<String> getNoLinks(int row) {
        return noLinks.computeIfAbsent(row, r -> new HashSet<>());
    }

    public Set<String> getNoMerges(int row) {
        return noMerges.computeIfAbsent(row, r -> new HashSet<>());
    }

    public List<CellStyleRule> getCellStyleRules() {
        return cellStyleRules;
    }

    public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {
        this.cellStyleRules = cellStyleRules;
    }
}
