/*
 * Drives the material kitting report form by restricting the filter panel's pickers, preselecting
 * the latest qualifying plan run on a new form, hiding hyperlinks for some row types, and turning
 * a click on a month cell into a drill-down report. The plan run held in f_lognumber is the state
 * they share. The material and product pickers read its creating organization, and the click
 * handler reads its plan date to turn the clicked column into a month. The clicked row's
 * shortagematerial JSON decides which material ids the drill-down report receives.
 */
package kd.mmc.mrp.report.project;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.orm.query.QFilter;
import kd.bos.report.AbstractReportListModel;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;

public class MaterialKittingRptPlugin extends AbstractReportFormPlugin {
    /**
     * Keys of the filter panel fields; showDetailPage passes the same key strings as filter items,
     * so the drill-down form is expected to expose fields with these names.
     */
    private static final String			FLOGNUMBER			= "f_lognumber";
    private static final String			FREQUIREORG			= "f_requireorg";
    private static final String			FPRODUCTLINE		= "f_productline";
    private static final String			FPRODUCTFAMILY		= "f_productfamily";
    private static final String			FPRODUCTSERIES		= "f_productseries";
    private static final String			FPRODUCTMODEL		= "f_productmodel";
    private static final String			FREQUIREMATERIAL	= "f_requirematerial";
    private static final String         FSUMTYPE            = "f_sumtype";  //求和方式
    private static final String         ENTITYNAME          = "f_entityname";   //数据版本
    private static final String         TYPE                = "f_type";      //需求类型



    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //存货公司
        BasedataEdit orgFilter = this.getControl(FREQUIREORG);
        // The organization picker gets its own filter built from the organization structure rather
        // than the plan run.
        orgFilter.addBeforeF7SelectListener(this::beforeorgFilterF7Select);
        //产品线
        BasedataEdit productlineFilter = this.getControl(FPRODUCTLINE);
        productlineFilter.addBeforeF7SelectListener(this::beforeProductLineFilterF7Select);
        //产品系列
        BasedataEdit productfamilyFilter = this.getControl(FPRODUCTFAMILY);
        // Product family, series and model reuse the product line handler, so all four pickers are
        // limited to enabled records created by the plan run's creating organization.
        productfamilyFilter.addBeforeF7SelectListener(this::beforeProductLineFilterF7Select);
        //产品族
        BasedataEdit productseriesFilter = this.getControl(FPRODUCTSERIES);
        productseriesFilter.addBeforeF7SelectListener(this::beforeProductLineFilterF7Select);
        //产品型号
        BasedataEdit productmodelFilter = this.getControl(FPRODUCTMODEL);
        productmodelFilter.addBeforeF7SelectListener(this::beforeProductLineFilterF7Select);
        //物料过滤
        BasedataEdit requirematerialFilter = this.getControl("f_requirematerial");
        requirematerialFilter.addBeforeF7SelectListener(this::beforeRequirematerialFilterFilterF7Select);

        ReportList reportList = this.getControl("reportlistap");
        // The clicked row index and column key are all openDetailPage needs; it rebuilds
        // everything else from the row data and the selected plan run.
        reportList.addHyperClickListener(new HyperLinkClickListener() {

            @Override
            public void hyperLinkClick(HyperLinkClickEvent evt) {
                int row = evt.getRowIndex();
                String fieldName = evt.getFieldName();
                ReportList reportList = (ReportList) evt.getSource();
                openDetailPage(row, fieldName,reportList);
            }
        });
    }

    /**
     * Collects the org of every organization structure entry that has the fixed view id and is a
     * control unit, then limits the picker to those ids; the set collapses orgs listed more than
     * once.
     */
    private void beforeorgFilterF7Select(BeforeF7SelectEvent e) {
        Set<Long> idSet = new HashSet<>(16);
        QFilter viewfilter = new QFilter("view","=",914427355726916608L);  //视图部署
        QFilter ctrlfilter = new QFilter("isctrlunit","=",Boolean.TRUE);    //是管控组织
        String selectProperties = "org,isctrlunit";
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("PlanViewOrgHelper", "bos_org_structure",
                selectProperties, new QFilter[]{viewfilter,ctrlfilter}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                long id = row.getLong("org");
                idSet.add(id);
            }
        }
        QFilter qfilter = new QFilter("id", "in", idSet);
        e.addCustomQFilter(qfilter);
    }

    //物料F7过滤 创建组织
    private void beforeRequirematerialFilterFilterF7Select(BeforeF7SelectEvent e) {
        // Relies on a plan run already being chosen, since its createorg id is what scopes the
        // material list; besides being enabled, materials must also have status C.
        DynamicObject dyn =(DynamicObject) this.getModel().getValue(FLOGNUMBER);
        if (dyn == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“计划运算号”。", "MaterialKittingRptPlugin_0", "mmc-mrp-report"));
            e.setCancel(true);
            return;
        }
        Long org = dyn.getDynamicObject("createorg").getLong("id");
        QFilter qfilter = new QFilter("createorg","=",org);
        qfilter.and(new QFilter("enable","=","1"));   //只取可用
        qfilter.and(new QFilter("status", "=", "C"));  //只取已审核
        e.addCustomQFilter(qfilter);
    }

    //产品线 创建组织
    private void beforeProductLineFilterF7Select(BeforeF7SelectEvent e) {
        // Same scoping as the material picker, but without the status condition, so enabled
        // records of any status are offered.
        DynamicObject dyn =(DynamicObject) this.getModel().getValue(FLOGNUMBER);
        if (dyn == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“计划运算号”。", "MaterialKittingRptPlugin_0", "mmc-mrp-report"));
            e.setCancel(true);
            return;
        }
        Long org = dyn.getDynamicObject("createorg").getLong("id");
        QFilter qfilter = new QFilter("createorg","=",org);
        qfilter.and(new QFilter("enable","=","1"));   //只取可用
        e.addCustomQFilter(qfilter);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Preselects the plan run with the latest startdate among logs with runtype ASS,
        // calculatestatus A, clearstatus other than B and isrecalc false. The query returns at
        // most one row; if none qualifies the field stays empty and the query plugin refuses to
        // run until one is picked.
        QFilter qf1 = new QFilter("runtype", "=", "ASS");//计划类型

        qf1.and("calculatestatus", "=", "A");//计划运算状态
        qf1.and("clearstatus", "!=", 'B');//清算状态
        qf1.and("isrecalc", "=", Boolean.FALSE);//是否重算
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "mrp_assmaterial_log",
                "id,number",
                new QFilter[] { qf1 }, "startdate desc", 1)) {
            if (dataSet.hasNext()) {
                Row row = dataSet.next();
                this.getModel().setValue(FLOGNUMBER,row.get("id"));
            }
        }
    }
    /*
     * 打开详情页
     * */
    private void openDetailPage(int row, String fieldName, ReportList reportList) {
        // The row data comes from the report list's model, so it carries the fields produced by
        // the query plugin, including the shortagematerial text.
        AbstractReportListModel reportModel = (AbstractReportListModel) reportList.getReportModel();
        DynamicObject dyn = reportModel.getRowData(row);     //点击行的字段信息
        Map<String, List<Long>> shortagematerialMap;
        String shortageMaterial = dyn.getString("shortagematerial");      //物料短缺信息
        // Null or blank shortage text yields an empty map, so the lookup below returns null and
        // the drill-down is opened with no material id list.
        if(shortageMaterial != null && shortageMaterial.length()>0){
            shortagematerialMap = SerializationUtils.fromJsonString(shortageMaterial, Map.class);
        }else {
            shortagematerialMap = new HashMap<>(1);
        }
        DynamicObject lognumber = (DynamicObject)this.getModel().getValue(FLOGNUMBER);    //计划运算号
        if (lognumber == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“计划运算号”。", "MaterialKittingRptPlugin_0", "mmc-mrp-report"));
            return;
        }
        Date date = lognumber.getDate("plandate");                          //运算日期
        // The plan date is turned into a local date in the JVM default zone and expanded into 18
        // months, the same date and month count the query plugin uses to build the date columns.
        Instant instant = date.toInstant();
        ZoneId zoneId = ZoneId.systemDefault();
        LocalDate localDate = instant.atZone(zoneId).toLocalDate();
        List<String> monthList = ProjectQueryUtil.generateMonths(localDate, 18);  //获取月份列表
        // Drops the first five characters of the column key and reads the rest as a 1-based month
        // position, so a key whose remainder is 3 selects monthList.get(2). Slashes are then
        // stripped from that month text and date is prepended, which is the shape the shortage map
        // keys must have for the lookup to hit.
        fieldName = monthList.get(Integer.parseInt(fieldName.substring(5)) - 1);   //获取点击月份
        fieldName = "date"+fieldName.replace("/","");

        // Null when the row has no shortage entry for the clicked month.
        List<Long> materialIds = shortagematerialMap.get(fieldName);      //获取需要跳转的物料

        // The row's organization, product hierarchy and material become the drill-down's filters,
        // narrowing it to the clicked row.
        DynamicObject org = dyn.getDynamicObject("requireorg");           //存货公司
        DynamicObject productline = dyn.getDynamicObject("productline");  //产品线
        DynamicObject productfamily = dyn.getDynamicObject("productfamily");   //产品系列
        DynamicObject productseries = dyn.getDynamicObject("productseries");   //产品族
        DynamicObject productmodel = dyn.getDynamicObject("productmodel");     //产品型号
        DynamicObject material = dyn.getDynamicObject("material");             //存货代码
        showDetailPage( materialIds,org, productline, productfamily, productseries, productmodel, material);
    }

    /*
     * 显示详情页
     * @param org  需要跳转的组织
     * @param productline 需要跳转的产品线
     * @param productfamily 需要跳转的产品系列
     * @param productseries 需要跳转的产品族
     * @param productmodel 需要跳转的产品型号
     * @param material 需要跳转的存货
     *
     * @param materialIds  跳转后的列表过滤
     * */
    private void showDetailPage(List<Long> materialIds,DynamicObject org ,DynamicObject productline, DynamicObject productfamily, DynamicObject productseries, DynamicObject productmodel, DynamicObject material) {
        // Opens the shortage report in a new main tab, carrying over the current plan run, data
        // version and sum type plus the clicked row's dimensions. The month's material ids go to
        // f_stockmaterial; when they are null, that item is still added with a null value.
        ReportShowParameter parameter = new ReportShowParameter();
        ReportQueryParam param = new ReportQueryParam();
        // 以新页面展示
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.getFilter().addFilterItem("f_lognumber",this.getModel().getValue(FLOGNUMBER));   //运算编号
        param.getFilter().addFilterItem("f_requireorg",org);                //存货公司
        param.getFilter().addFilterItem("f_productline",productline);       //产品线
        param.getFilter().addFilterItem("f_productfamily",productfamily);   //产品系列
        param.getFilter().addFilterItem("f_productseries",productseries);   //产品族
        param.getFilter().addFilterItem("f_productmodel",productmodel);     //产品型号
        param.getFilter().addFilterItem("f_requirematerial",material);      //物料
        param.getFilter().addFilterItem("f_entityname",this.getModel().getValue(ENTITYNAME));     //数据版本
        param.getFilter().addFilterItem("f_sumtype",this.getModel().getValue(FSUMTYPE));         //求和方式
        param.getFilter().addFilterItem("f_stockmaterial",materialIds);      //物料过滤
        param.getFilter().addFilterItem("f_showdata","A");      //是否显示
        // The demand types are passed as one comma-delimited string with leading and trailing
        // commas rather than as a list.
        param.getFilter().addFilterItem("f_type",",A,B,C,D,E,");      //需求类型

        parameter.setQueryParam(param);

        parameter.setFormId("mrp_materialassshortrtp");
        this.getView().showForm(parameter);
    }

    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        // Rows whose type is one of these six codes lose the hyperlink on the column being
        // packaged; rows of any other type keep it.
        Set<String> nolink = new HashSet<>();
        nolink.add("A");
        nolink.add("B");
        nolink.add("C");
        nolink.add("D");
        nolink.add("E");
        nolink.add("F");
        super.packageData(packageDataEvent);
        // Operation columns are left alone. Only report data columns are checked against the row's
        // type, and the column's own key is set as the no-link key.
        if (!(packageDataEvent.getSource() instanceof ListOperationColumnDesc)) {
            if (packageDataEvent.getSource() instanceof ReportColumn) {
                DynamicObject dObject = packageDataEvent.getRowData();
                String applyType = dObject.getString("type");    //类型
                if (nolink.contains(applyType)) {
                    ReportColumn column = (ReportColumn)packageDataEvent.getSource();
                    List<String> list = new ArrayList<>();
                    list.add(column.getFieldKey());
                    packageDataEvent.setNoLinkKey(list);
                }
            }
        }
        super.packageData(packageDataEvent);
    }
}
