// Stand-in for the platform's report runtime: a report page. search() calls the form plug-ins and the query
// plug-in in the platform's order; export() hands the shown rows to preProcessExportData.
package kd.bos.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.Control;
import kd.bos.form.meta.FormMeta;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportView extends FormView {

    private final ReportList list;
    private Map<String, Object> customParam = new HashMap<>();
    private ReportQueryParam queryParam = new ReportQueryParam();

    public ReportView(FormMeta meta, FormShowParameter showParameter, FormView parent) {
        super(meta, showParameter, parent);
        ReportList found = null;
        for (Control control : controls.values()) {
            if (control instanceof ReportList) {
                found = (ReportList) control;
            }
        }
        if (found == null) {
            found = new ReportList();
            found.setKey("reportlistap");
            found.setView(this);
            controls.put("reportlistap", found);
        }
        list = found;
        queryParam.setCustomParam(customParam);
    }

    /** Filter items of a ReportShowParameter are set on this page's fields; its custom params are kept. */
    @Override
    protected void afterOpen() {
        if (showParameter instanceof ReportShowParameter && ((ReportShowParameter) showParameter).getQueryParam() != null) {
            ReportQueryParam passed = ((ReportShowParameter) showParameter).getQueryParam();
            customParam = passed.getCustomParam();
            queryParam.setCustomParam(customParam);
            for (FilterItemInfo item : passed.getFilter().getFilterItems()) {
                model.setValue(item.getPropName(), item.getValue());
            }
        }
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public ReportList getReportList() {
        return list;
    }

    private List<AbstractReportFormPlugin> reportPlugins() {
        List<AbstractReportFormPlugin> result = new ArrayList<>();
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractReportFormPlugin) {
                result.add((AbstractReportFormPlugin) plugin);
            }
        }
        return result;
    }

    /**
     * Runs the report: the must-input filter check, verifyQuery (false stops), beforeQuery, queryBatchBy with its rows handed to query in
     * batches of countPerBatch (one query call when queryBatchBy gives null), getColumns on the designed
     * columns, afterQuery, setCellStyleRules, setMergeColums, then packageData for every shown cell.
     * A KDBizException from the query plug-in is shown as an error notification and stops the search.
     */
    public void search() {
        ReportQueryParam param = new ReportQueryParam();
        param.setCustomParam(customParam);
        param.setFilter(buildFilter());
        queryParam = param;
        for (FormMeta.Field field : meta.fields.values()) {
            Object value = model.getValue(field.key);
            if (field.required != null && (value == null || "".equals(value))) {
                showTipNotification("请填写“" + field.required + "”。");
                return;
            }
        }
        for (AbstractReportFormPlugin plugin : reportPlugins()) {
            if (!plugin.verifyQuery(param)) {
                return;
            }
        }
        reportPlugins().forEach(p -> p.beforeQuery(param));
        AbstractReportListDataPlugin query = newInstance(meta.query);
        query.setQueryParam(param);
        List<Map<String, Object>> rows = new ArrayList<>();
        List<AbstractReportColumn> columns;
        try {
            DataSet batchBy = query.queryBatchBy(param);
            if (batchBy == null) {
                read(query.query(param, null), rows);
            } else {
                List<Row> all = new ArrayList<>();
                try (batchBy) {
                    for (Row row : batchBy) {
                        all.add(row);
                    }
                }
                int size = Math.max(1, param.getCountPerBatch());
                for (int i = 0; i < all.size(); i += size) {
                    param.setCurrentBatchRows(all.subList(i, Math.min(all.size(), i + size)));
                    read(query.query(param, null), rows);
                }
            }
            columns = query.getColumns(meta.newColumns());
        } catch (KDBizException e) {
            showErrorNotification(e.getMessage());
            return;
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        list.show(rows, columns, meta.columnEntities, meta.columnProperties);
        reportPlugins().forEach(p -> p.afterQuery(param));
        List<CellStyleRule> rules = new ArrayList<>();
        reportPlugins().forEach(p -> p.setCellStyleRules(rules));
        list.setCellStyleRules(rules);
        List<String> merge = new ArrayList<>();
        reportPlugins().forEach(p -> p.setMergeColums(merge));
        List<AbstractReportColumn> shown = leaves(columns);
        AbstractReportListModel model = (AbstractReportListModel) list.getReportModel();
        for (int row = 1; row <= rows.size(); row++) {
            DynamicObject rowData = model.getRowData(row);
            for (AbstractReportColumn column : shown) {
                PackageDataEvent e = new PackageDataEvent(column, rowData);
                reportPlugins().forEach(p -> p.packageData(e));
                list.getNoLinks(row).addAll(e.getNoLinkKey());
                list.getNoMerges(row).addAll(e.getNoMergeKey());
            }
        }
    }

    /** Filter values from the model: a multi base-data field gives the referenced objects themselves. */
    private FilterInfo buildFilter() {
        FilterInfo filter = new FilterInfo();
        model.getValues().forEach((key, value) -> {
            FormMeta.Field field = model.getField(key);
            if (field != null && "mulbasedata".equals(field.type) && value != null) {
                DynamicObjectCollection objects = new DynamicObjectCollection();
                for (DynamicObject item : (DynamicObjectCollection) value) {
                    objects.add(item.getDynamicObject("fbasedataid"));
                }
                value = objects;
            }
            filter.addFilterItem(key, value);
        });
        return filter;
    }

    private static void read(DataSet dataSet, List<Map<String, Object>> rows) {
        if (dataSet == null) {
            return;
        }
        try (dataSet) {
            String[] names = dataSet.getRowMeta().getFieldNames();
            for (Row row : dataSet) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (int i = 0; i < names.length; i++) {
                    values.put(names[i], row.get(i));
                }
                rows.add(values);
            }
        }
    }

    /** The columns that show cells: groups are replaced by their children, hidden columns left out. */
    public static List<AbstractReportColumn> leaves(List<AbstractReportColumn> columns) {
        List<AbstractReportColumn> result = new ArrayList<>();
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumnGroup) {
                result.addAll(leaves(((ReportColumnGroup) column).getChildren()));
            } else if (!column.isHide()) {
                result.add(column);
            }
        }
        return result;
    }

    /** Export: the shown columns and the rows (each with its row number in fseq) go to preProcessExportData. */
    public DynamicObjectCollection export() {
        DynamicObjectCollection data = new DynamicObjectCollection();
        List<Map<String, Object>> rows = list.getRows();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = new DynamicObject();
            rows.get(i).forEach(row::set);
            row.set("fseq", i + 1);
            data.add(row);
        }
        List<AbstractReportColumn> columns = leaves(list.getColumns());
        NumberFormatProvider provider = new NumberFormatProvider();
        reportPlugins().forEach(p -> p.preProcessExportData(columns, data, provider));
        return data;
    }
}
