/*
 * Drives the filter panel of a project assembly shortage report. When a new filter model is
 * created, it preselects the latest ASS run log that has finished calculating, is not cleared and
 * is not a recalculation. It also narrows the choices of four base-data lookups. The project,
 * product-line and require-material lookups form a chain: product-line choices follow the selected
 * projects, and material choices follow the selected product lines, so they are meant to be filled
 * in that order. The organisation lookup stands alone and offers only control units of one fixed
 * org-structure view.
 */
package kd.mmc.mrp.report.project;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProjectAssShortRptPlugin extends AbstractReportFormPlugin {

    private static final String FLOGNUMBER = "f_lognumber";

    private static final String FREQUIREORG = "f_requireorg";

    private static final String FPROJECT = "f_project";

    private static final String FPRODUCTLINE = "f_productline";

    private static final String FREQUIREMATERIAL = "f_requirematerial";

    private static final String FSUMTYPE = "f_sumtype";

    private static final String ENTITYNAME = "f_entityname";

    private static final String TYPE = "f_type";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 给过滤字段添加F7过滤事件
        BasedataEdit projectFilter = getControl(FPROJECT);
        // Each control is cast to BasedataEdit, so each of these keys must stay a base-data field
        // on the form; otherwise the cast throws while the listeners are being registered.
        projectFilter.addBeforeF7SelectListener(this::beforeProjectFilterF7Select);
        BasedataEdit productLineFilter = getControl(FPRODUCTLINE);
        productLineFilter.addBeforeF7SelectListener(this::beforeProductLineFilterF7Select);
        BasedataEdit requireMaterialFilter = getControl(FREQUIREMATERIAL);
        requireMaterialFilter.addBeforeF7SelectListener(this::beforerequireMaterialFilterF7Select);
        BasedataEdit orgFilter = getControl(FREQUIREORG);
        orgFilter.addBeforeF7SelectListener(this::beforeorgFilterF7Select);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The default log must have run type ASS and calculation status A, must not have clear
        // status B, and must not be a recalculation.
        QFilter filter = new QFilter("runtype", "=", "ASS");
        filter.and("calculatestatus", "=", "A");
        filter.and("clearstatus", "!=", 'B');
        filter.and("isrecalc", "=", false);
        // Sorting by startdate descending with a limit of 1 yields at most the newest matching
        // log. When none matches, f_lognumber stays empty, and the query plugin then refuses to
        // run until the user picks one.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "mrp_assmaterial_log", "id,number", new QFilter[] { filter }, "startdate desc", 1)) {
            if (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Only the id column is read, and the model resolves the base-data value from it.
                getModel().setValue(FLOGNUMBER, row.get("id"));
            }
        }
    }

    /**
     * 方案名称过滤
     */
    private void beforeProjectFilterF7Select(BeforeF7SelectEvent e) {
        // Only hierarchy nodes whose product definition name equals the localized text under key
        // ProjectAssShortRptPlugin_0 supply projects.
        QFilter qfilter =
                new QFilter("productdefinition.name", "=", ResManager.loadKDString("可售卖单元", "ProjectAssShortRptPlugin_0",
                        "mmc-mrp-report", new Object[0]));
        Set<Long> projects = new HashSet<>(8);
        try (DataSet ds = QueryServiceHelper.queryDataSet(ProjectAssShortRptPlugin.class.getName(), "bd_producthierarchy",
                "id,dji_project", qfilter.toArray(), null)) {
            for (Row row : ds) {
                // The ids go into a set, so a project linked from several hierarchy nodes is
                // listed once.
                projects.add(row.getLong("dji_project"));
            }
        }
        // This runs each time the lookup opens, so the project list always reflects the current
        // hierarchy data.
        e.addCustomQFilter(new QFilter("id", "in", projects));
    }

    private void beforeProductLineFilterF7Select(BeforeF7SelectEvent e) {
        // f_project is multi-select, so its value is a collection whose entries reach the chosen
        // project through fbasedataid.
        DynamicObjectCollection projectDyns = (DynamicObjectCollection) getModel().getValue(FPROJECT);
        QFilter qfilter = new QFilter("producthierarchy.productdefinition.name", "=",
                ResManager.loadKDString("可售卖单元", "ProjectAssShortRptPlugin_0", "mmc-mrp-report", new Object[0]));
        // With no project chosen, only the product-definition name rule applies. With projects 10
        // and 11 chosen, the filter also adds producthierarchy.dji_project.id in (10, 11).
        if (null != projectDyns && !projectDyns.isEmpty()) {
            List<Long> projectIdList =
                    projectDyns.stream().map(entry -> entry.getLong("fbasedataid.id")).collect(Collectors.toList());
            if (null != projectIdList && !projectIdList.isEmpty()) {
                qfilter.and("producthierarchy.dji_project.id", "in", projectIdList);
            }
        }
        e.addCustomQFilter(qfilter);
    }

    private void beforerequireMaterialFilterF7Select(BeforeF7SelectEvent e) {
        DynamicObjectCollection productLineDyns = (DynamicObjectCollection) getModel().getValue(FPRODUCTLINE);
        // Unlike the product-line lookup, nothing is added when no product line is chosen, so
        // every material stays selectable.
        if (null != productLineDyns && !productLineDyns.isEmpty()) {
            List<Long> productLineIdList =
                    productLineDyns.stream().map(entry -> entry.getLong("fbasedataid.id")).collect(Collectors.toList());
            QFilter qfilter = new QFilter("productline.id", "in", productLineIdList);
            e.addCustomQFilter(qfilter);
        }
    }

    /**
     * 需求组织过滤
     *
     * @param e 字段参数
     */
    private void beforeorgFilterF7Select(BeforeF7SelectEvent e) {
        Set<Long> idSet = new HashSet<>(16);
        // 固定视图下的组织结构
        QFilter viewfilter = new QFilter("view", "=", 914427355726916608L);
        QFilter ctrlfilter = new QFilter("isctrlunit", "=", Boolean.TRUE);
        String selectProperties = "org,isctrlunit";
        // 获得控制单元组织
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("PlanViewOrgHelper", "bos_org_structure", selectProperties,
                new QFilter[] { viewfilter, ctrlfilter }, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                long id = row.getLong("org");
                idSet.add(id);
            }
        }
        // For example, if the view holds control units 1, 2 and 3, the organisation lookup offers
        // just those three.
        QFilter qfilter = new QFilter("id", "in", idSet);
        e.addCustomQFilter(qfilter);
    }

}
