/*
 * Backs the project kitting report form: it narrows the filter pickers, picks a default
 * calculation log, and opens a shortage drill-down report when a cell link is clicked. The pickers
 * form a chain: the chosen projects narrow the product lines, and the chosen product lines narrow
 * the required materials. A click runs openDetailPage, which reads the clicked row and its JSON
 * shortage map, then calls showDetailPage to open the target report with the row's dimensions as
 * filters. packageData decides which cells keep a link: it strips them from rows whose type is A
 * to F.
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
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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

public class ProjectKittingRptPlugin extends AbstractReportFormPlugin {
	/**
	 * Filter field keys on this form; showDetailPage reuses the same keys as filter item names for
	 * the drill-down report.
	 */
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
		// Each picker gets its own before-selection handler, and each handler adds a custom
		// QFilter each time the picker opens.
		BasedataEdit projectFilter = this.getControl(FPROJECT);
		projectFilter.addBeforeF7SelectListener(this::beforeProjectFilterF7Select);
		BasedataEdit productLineFilter = this.getControl(FPRODUCTLINE);
		productLineFilter.addBeforeF7SelectListener(this::beforeProductLineFilterF7Select);
		BasedataEdit requireMaterialFilter = this.getControl(FREQUIREMATERIAL);
		requireMaterialFilter.addBeforeF7SelectListener(this::beforerequireMaterialFilterF7Select);
		BasedataEdit orgFilter = this.getControl(FREQUIREORG);
		orgFilter.addBeforeF7SelectListener(this::beforeorgFilterF7Select);
		//点击报表超链接单元格时触发的事件
		ReportList reportList = getControl("reportlistap");
		// The row index and field key from the event identify the clicked cell within the report
		// model.
		reportList.addHyperClickListener(new HyperLinkClickListener() {
			@Override
			public void hyperLinkClick(HyperLinkClickEvent evt) {
				int row = evt.getRowIndex();
				String fieldName = evt.getFieldName();
				ReportList reportList = (ReportList) evt.getSource();
				openDetailPage(row, fieldName, reportList);
			}
		});
	}
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		/* 获取日志号
		 * runtype为ass
		 * calculatestatus为A
		 * clearstatus不为B
		 * isrecalc为N
		 */
		QFilter runFilter = new QFilter("runtype", "=", "ASS");
		runFilter.and("calculatestatus", "=", "A");
		runFilter.and("clearstatus", "!=", 'B');
		runFilter.and("isrecalc", "=", Boolean.FALSE);
		// Sorted by startdate descending with a limit of 1, so only the most recently started log
		// that matches the filter becomes the default; if none matches, the log field stays empty.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mrp_assmaterial_log", "id,number", new QFilter[]{runFilter}, "startdate desc", 1)) {
			if (dataSet.hasNext()) {
				Row row = dataSet.next();
				getModel().setValue(FLOGNUMBER, row.get("id"));
			}
		}
	}

	/**
	 * 点击后打开缺料分析统计表
	 * @param row
	 * @param fieldName
	 * @param reportList
	 */
	private void openDetailPage(int row, String fieldName, ReportList reportList) {
		AbstractReportListModel reportModel = (AbstractReportListModel) reportList.getReportModel();
		DynamicObject dyn = reportModel.getRowData(row);
		String shortageMaterial = dyn.getString("shortagematerial");
		Map<String, List<Long>> shortagematerialMap;
		// The row's shortagematerial value is JSON that maps a cell field key to a list of
		// material ids; an empty map makes the later lookup return null instead of throwing.
		if (shortageMaterial != null && shortageMaterial.length() > 0) {
			shortagematerialMap = SerializationUtils.fromJsonString(shortageMaterial, Map.class);
		}else {
			//防止空指针异常
			shortagematerialMap = new HashMap<>(1);
		}
		// In the long-term view the clicked field key is a column position rather than a map key,
		// so it is turned into a month key before the lookup. This needs a log number with a plan
		// date to be selected.
		if("mrp_projectkittingrptn".equals(this.getView().getEntityId())) {
			//长期视图：按运算日志的计划日期推算列对应的月份
			DynamicObject lognumber = (DynamicObject) this.getModel().getValue(FLOGNUMBER);
			if (lognumber == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择“计划运算号”。", "ProjectKittingRptPlugin_0", "mmc-mrp-report"));
				return;
			}
			Date date = lognumber.getDate("plandate");
			Instant instant = date.toInstant();
			ZoneId zoneId = ZoneId.systemDefault();
			LocalDate localDate = instant.atZone(zoneId).toLocalDate();
			//获取月的序列月份
			List<String> monthList = ProjectQueryUtil.generateMonths(localDate, 9);
			fieldName = monthList.get(Integer.parseInt(fieldName.substring(5)) - 1);
			// Slashes are removed from the month text and "date" is put in front, which gives the
			// key form used in the shortage map.
			fieldName = "date" + fieldName.replace("/", "");
		}
		// Null when the clicked column has no entry in the map; the null is passed on as the
		// f_stockmaterial filter value.
		List<Long> materialIds = shortagematerialMap.get(fieldName);
		DynamicObject org = dyn.getDynamicObject("requireorg");
		DynamicObject project = dyn.getDynamicObject("project");
		DynamicObject productline = dyn.getDynamicObject("productline");
		String sumtype = (String) this.getModel().getValue(FSUMTYPE);
		DynamicObject requirematerial = null;
		// The row's required material becomes a drill-down filter only when summary type "C" is
		// selected; otherwise a null filter item is sent.
		if ("C".equals(sumtype)) {
			requirematerial = dyn.getDynamicObject("requirematerial");
		}
		showDetailPage(materialIds, org, project, productline, requirematerial);
	}
	private void showDetailPage(List<Long> materialIds,DynamicObject org,DynamicObject project,
			DynamicObject productline,DynamicObject requirematerial) {
		ReportShowParameter parameter = new ReportShowParameter();
		ReportQueryParam param = new ReportQueryParam();
		// The target report opens in a new main tab, and the current log number, entity name and
		// summary type are passed along with the clicked row's org, project and product line.
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		param.getFilter().addFilterItem(FLOGNUMBER,this.getModel().getValue(FLOGNUMBER));
		param.getFilter().addFilterItem(FREQUIREORG,org);
		param.getFilter().addFilterItem(FPROJECT,project);
		param.getFilter().addFilterItem(FPRODUCTLINE,productline);
		param.getFilter().addFilterItem(FREQUIREMATERIAL,requirematerial);
		param.getFilter().addFilterItem(ENTITYNAME,this.getModel().getValue(ENTITYNAME));
		param.getFilter().addFilterItem(FSUMTYPE,this.getModel().getValue(FSUMTYPE));
		param.getFilter().addFilterItem("f_stockmaterial",materialIds);
		param.getFilter().addFilterItem("f_showdata","B");
		// Type filter as a comma-delimited list that also starts and ends with a comma.
		param.getFilter().addFilterItem(TYPE,",A,B,C,D,E,");
		parameter.setQueryParam(param);
		// The drill-down form follows the current form: the long-term entity opens its long-term
		// shortage form, and any other entity opens the standard shortage report.
		if("mrp_projectkittingrptn".equals(this.getView().getEntityId())) {
			parameter.setFormId("mrp_projectassshorttpln");
		}else {
			parameter.setFormId("mrp_projectassshortrpt");
		}
		this.getView().showForm(parameter);
	}
	/**
	 * 项目f7 筛选 仅展示在产品层级中的项目
	 */
	// 这里首先获取 产品层级-销售单元中的项目,要在前置事件中进行过滤
	private void beforeProjectFilterF7Select(BeforeF7SelectEvent e) {
		// Only product hierarchy rows whose product definition name equals the localized text
		// under resource key ProjectKittingRptPlugin_0 count.
		QFilter qfilter = new QFilter("productdefinition.name", "=",
				ResManager.loadKDString("可售卖单元", "ProjectKittingRptPlugin_0", "mmc-mrp-report", new Object[0]));
		Set<Long> projects = new HashSet<>(8);
		try (DataSet ds = QueryServiceHelper.queryDataSet(ProjectKittingRptPlugin.class.getName(), "bd_producthierarchy",
				"id,dji_project", qfilter.toArray(), null)) {
			for (Row row : ds) {
				projects.add(row.getLong("dji_project"));
			}

		}
		// The picker is limited to ids gathered from those hierarchy rows; the set merges a
		// project that appears in several rows.
		e.addCustomQFilter(new QFilter("id", "in", projects));
	}
	/**
	 * 项目中产品线过滤 根据项目过滤
	 */
	private void beforeProductLineFilterF7Select(BeforeF7SelectEvent e) {
		// The project filter is multi-select, so each element wraps the base data, and the id is
		// read through fbasedataid.id.
		DynamicObjectCollection projectDyns = (DynamicObjectCollection) this.getModel().getValue(FPROJECT);
		QFilter qfilter = new QFilter("producthierarchy.productdefinition.name", "=",
				ResManager.loadKDString("可售卖单元", "ProjectKittingRptPlugin_0", "mmc-mrp-report", new Object[0]));
		// The hierarchy-name condition always applies; it is narrowed to the chosen projects only
		// when at least one project is selected.
		if (null != projectDyns && !projectDyns.isEmpty()) {
			List<Long> projectIdList = projectDyns.stream().map(v -> {
				return v.getLong("fbasedataid.id");
			}).collect(Collectors.toList());
			if (null != projectIdList && !projectIdList.isEmpty()) {
				qfilter.and("producthierarchy.dji_project.id", "in", projectIdList);
			}
		}
		e.addCustomQFilter(qfilter);
	}
	/**
	 * 需求物料根据产品线进行过滤
	 */
	private void beforerequireMaterialFilterF7Select(BeforeF7SelectEvent e) {
		DynamicObjectCollection productLineDyns = (DynamicObjectCollection) this.getModel().getValue(FPRODUCTLINE);
		// With no product line selected, no filter is added and the material picker is not
		// restricted.
		if (null != productLineDyns && !productLineDyns.isEmpty()) {
			List<Long> productLineIdList = productLineDyns.stream().map(v -> {
				return v.getLong("fbasedataid.id");
			}).collect(Collectors.toList());
			QFilter qfilter = new QFilter("productline.id", "in", productLineIdList);
			e.addCustomQFilter(qfilter);
		}
	}
	/**
	 * 需求组织根据多视图组织结构过滤控制单元
	 */
	private void beforeorgFilterF7Select(BeforeF7SelectEvent e) {
		Set<Long> idSet = new HashSet<>(16);
		//多视图id
		QFilter viewfilter = new QFilter("view", "=", 914427355726916608L);
		QFilter ctrlfilter = new QFilter("isctrlunit", "=", true);
		String selectProperties = "org,isctrlunit";
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("PlanViewOrgHelper", "bos_org_structure", selectProperties,
				new QFilter[] { viewfilter, ctrlfilter }, null)) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				long id = row.getLong("org");
				idSet.add(id);
			}
		}
		QFilter qfilter = new QFilter("id", "in", idSet);
		e.addCustomQFilter(qfilter);
	}
	@Override
	public void packageData(PackageDataEvent packageDataEvent) {
		// Row type codes whose cells must not show a hyperlink.
		Set<String> nolink = new HashSet<>();
		nolink.add("A");
		nolink.add("B");
		nolink.add("C");
		nolink.add("D");
		nolink.add("E");
		nolink.add("F");
		super.packageData(packageDataEvent);
		if (packageDataEvent.getSource() instanceof ListOperationColumnDesc) {
		}else if (packageDataEvent.getSource() instanceof ReportColumn) {
			DynamicObject dObject = packageDataEvent.getRowData();
			String applyType = dObject.getString("type");
			// setNoLinkKey is called with the current column's key, so every column of a matching
			// row loses its link, while rows of other types keep theirs.
			if (nolink.contains(applyType)){
				ReportColumn column = (ReportColumn) packageDataEvent.getSource();
				List<String> list=new ArrayList<>();
				list.add(column.getFieldKey());
				packageDataEvent.setNoLinkKey(list);
			}
		}
		super.packageData(packageDataEvent);
	}
}
