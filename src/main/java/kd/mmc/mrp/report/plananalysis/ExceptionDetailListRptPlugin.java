/*
 * Runs a report form whose filter panel is filled from custom parameters passed by the opening
 * view, after which it searches automatically. The calclogno lookup is narrowed before its list
 * opens. On every search, beforeQuery copies the exrowids parameter into the query filter. A
 * search is blocked until both calclogno and materialnumber have values.
 */
package kd.mmc.mrp.report.plananalysis;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.mmc.mrp.common.util.ShowTipsUtil;

public class ExceptionDetailListRptPlugin
extends AbstractReportFormPlugin
implements BeforeF7SelectListener {
    private static final String CALCLOGNO = "calclogno";
    protected static final String MATERIAL_NUMBER = "materialnumber";
    protected static final String MATERIAL_ATTR = "materialattr";

    public void registerListener(EventObject e) {
        super.registerListener(e);
        // If the form has no calclogno control, no listener is registered and the lookup list
        // stays unfiltered.
        BasedataEdit edit = this.getControl(CALCLOGNO);
        if (edit != null) {
            edit.addBeforeF7SelectListener(this);
        }
    }

    public void beforeF7Select(BeforeF7SelectEvent e) {
        if (e.getSource() != null && e.getSource() instanceof BasedataEdit) {
            BasedataEdit base = (BasedataEdit)e.getSource();
            if (CALCLOGNO.equals(base.getFieldKey())) {
                ListShowParameter formShowParameter = (ListShowParameter)e.getFormShowParameter();
                // Together with the next filter, this hides entries whose clearstatus is the
                // character B and entries whose operatmodekey is mrp_simulation, so neither can be
                // picked.
                QFilter filter = new QFilter("clearstatus", "!=", 'B');
                formShowParameter.getListFilterParameter().getQFilters().add(filter);
                formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("operatmodekey", "!=", "mrp_simulation"));
            }
        }
    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> param = this.getView().getFormShowParameter().getCustomParams();
        // Fields are filled and a search started only when calclogno was passed; a form opened
        // without it stays empty until the user searches.
        if (!param.isEmpty() && param.containsKey(CALCLOGNO)) {
            this.getModel().setValue(CALCLOGNO, param.get(CALCLOGNO));
            this.getModel().setValue(MATERIAL_NUMBER, param.get(MATERIAL_NUMBER));
            this.getModel().setValue(MATERIAL_ATTR, param.get(MATERIAL_ATTR));
            this.getModel().setValue("exrowids_tag", param.get("exrowids"));
            // Any light value other than redlight or yellowlight, including an unexpected one,
            // becomes green.
            if (param.containsKey("light")) {
                // map the incoming light parameter to the exception light filter value
                this.getModel().setValue("filter_exceptions_light", param.get("light").equals("redlight") ? "red" : (param.get("light").equals("yellowlight") ? "yellow" : "green"));
            }
            // The search must start after the setValue calls so the filter sees the values just
            // set.
            ReportFilter filter = this.getView().getControl("reportfilterap");
            filter.search();
        }
    }

    public void beforeQuery(ReportQueryParam queryParam) {
        Map<String, Object> param = this.getView().getFormShowParameter().getCustomParams();
        // The value comes from the opening parameters, not from the exrowids_tag model field, so
        // it is reset to the passed value on every query, or null when none was passed.
        FilterItemInfo filterItem = queryParam.getFilter().getFilterItem("exrowids");
        filterItem.setValue(param.get("exrowids"));
        super.beforeQuery(queryParam);
    }

    public boolean verifyQuery(ReportQueryParam queryParam) {
        return this.verifyData(queryParam);
    }

    private boolean verifyData(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        // Collects the label of each missing required filter so one tip names all of them, e.g.
        // both labels when neither field is set.
        List<String> list = new ArrayList<String>(3);
        if (filter.getValue(CALCLOGNO) == null) {
            list.add(ResManager.loadKDString("\u8ba1\u5212\u8fd0\u7b97\u53f7", "DetailedListRptPlugin_0", "mmc-mrp-report", new Object[0]));
        }
        if (filter.getValue(MATERIAL_NUMBER) == null) {
            list.add(ResManager.loadKDString("\u7269\u6599\u7f16\u7801", "DetailedListRptPlugin_1", "mmc-mrp-report", new Object[0]));
        }
        if (!list.isEmpty()) {
            this.getView().showTipNotification(ShowTipsUtil.appendShowTips(list.toArray(new String[0])));
            return false;
        }
        return true;
    }
}
