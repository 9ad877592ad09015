/*
 * Sets up the filter panel of the project forecast shortage report and limits what its pickers
 * offer. When a new filter model is created, it presets f_lognumber to the most recent calculated
 * ASS run log that has not been recalculated. The F7 handlers for the product line, family,
 * series, model and requirement material pickers then read that log back. They restrict the
 * choices to enabled records of the log's create org. The requirement org picker instead lists
 * only control-unit orgs of one fixed org-structure view.
 */
package kd.mmc.mrp.report.project;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description : 项目预测缺料报表过滤插件
 */
public class MaterialAssShortRptPlugin extends AbstractReportFormPlugin {
	private static final String FLOGNUMBER = "f_lognumber";
	private static final String FREQUIREORG = "f_requireorg";
	private static final String FPROJECT = "f_project";
	private static final String FREQUIREMATERIAL = "f_requirematerial";
	private static final String FSUMTYPE = "f_sumtype";
	private static final String ENTITYNAME = "f_entityname";
	private static final String TYPE = "f_type";
	private static final String FPRODUCTLINE = "f_productline";
	private static final String FPRODUCTFAMILY = "f_productfamily";
	private static final String FPRODUCTSERIES = "f_productseries";
	private static final String FPRODUCTMODEL = "f_productmodel";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// All four product-level pickers share one handler, so they always get the same create-org
		// and enable restriction.
		BasedataEdit productlineFilter = this.getControl(FPRODUCTLINE);
		productlineFilter.addBeforeF7SelectListener(this::beforeProductLineFilterF7Select);

		BasedataEdit productfamilyFilter = this.getControl(FPRODUCTFAMILY);
		productfamilyFilter.addBeforeF7SelectListener(this::beforeProductLineFilterF7Select);

		BasedataEdit productseriesFilter = this.getControl(FPRODUCTSERIES);
		productseriesFilter.addBeforeF7SelectListener(this::beforeProductLineFilterF7Select);

		BasedataEdit productmodelFilter = this.getControl(FPRODUCTMODEL);
		productmodelFilter.addBeforeF7SelectListener(this::beforeProductLineFilterF7Select);

		BasedataEdit requirematerialFilter = this.getControl(FREQUIREMATERIAL);
		requirematerialFilter.addBeforeF7SelectListener(this::beforeRequirematerialFilterFilterF7Select);
		BasedataEdit orgFilter = this.getControl(FREQUIREORG);
		orgFilter.addBeforeF7SelectListener(this::beforeorgFilterF7Select);
	}

	/**
	 *创建模型数据后
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// Candidate logs must be ASS runs with calculatestatus A, clearstatus not B and isrecalc
		// false.
		QFilter qf1 = new QFilter("runtype", "=", "ASS");
		qf1.and("calculatestatus", "=", "A");
		qf1.and("clearstatus", "!=", 'B');
		qf1.and("isrecalc", "=", false);

		// Ordering by startdate descending with a row limit of 1 returns only the newest matching
		// log; if none match, f_lognumber is left empty.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass()
			.getName(), "mrp_assmaterial_log", "id,number", new QFilter[] {qf1}, "startdate desc", 1)) {
			if (dataSet.hasNext()) {
				Row row = dataSet.next();
				// Only the log id is stored; the F7 handlers later read the field back as a
				// DynamicObject to get its create org.
				this.getModel()
					.setValue(FLOGNUMBER, row.get("id"));
			}
		}

	}

	/**
	 * 使用面板过滤 用料需求
	 */
	private void beforeRequirematerialFilterFilterF7Select(BeforeF7SelectEvent e) {
		DynamicObject dyn = (DynamicObject)this.getModel().getValue(FLOGNUMBER);
		if (dyn == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择“计划运算号”。", "MaterialAssShortRptPlugin_0", "mmc-mrp-report"));
			e.setCancel(true);
			return;
		}
		// Depends on f_lognumber holding a log, normally the default set in afterCreateNewData,
		// because the org comes from that log.
		Long org = dyn.getDynamicObject("createorg").getLong("id");
		QFilter qfilter = new QFilter("createorg", "=", org);
		qfilter.and(new QFilter("enable", "=", "1"));
		// Unlike the product-level pickers, materials must also have status C.
		qfilter.and(new QFilter("status", "=", "C"));
		e.addCustomQFilter(qfilter);

	}

	/**
	 * 使用面板过滤 产品线，产品族，产品系列，产品型号
	 */
	private void beforeProductLineFilterF7Select(BeforeF7SelectEvent e) {
		DynamicObject dyn = (DynamicObject)this.getModel().getValue(FLOGNUMBER);
		if (dyn == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择“计划运算号”。", "MaterialAssShortRptPlugin_0", "mmc-mrp-report"));
			e.setCancel(true);
			return;
		}
		Long org = dyn.getDynamicObject("createorg").getLong("id");
		QFilter qfilter = new QFilter("createorg", "=", org);
		qfilter.and(new QFilter("enable", "=", "1"));
		e.addCustomQFilter(qfilter);

	}

	/**
	 * 使用面板过滤 需求组织
	 */
	private void beforeorgFilterF7Select(BeforeF7SelectEvent e) {
		Set<Long> idSet = new HashSet<>(16);
		// 视图id
		QFilter viewfilter = new QFilter("view", "=", 914427355726916608L);
		QFilter ctrlfilter = new QFilter("isctrlunit", "=", Boolean.TRUE);
		String selectProperties = "org,isctrlunit";
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("PlanViewOrgHelper",
			"bos_org_structure", selectProperties, new QFilter[] {viewfilter, ctrlfilter}, null)) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				long id = row.getLong("org");
				idSet.add(id);
			}

		}
		// If the view yields no control units, the picker is limited to an empty id set.
		QFilter qfilter = new QFilter("id", "in", idSet);
		e.addCustomQFilter(qfilter);
	}
}
