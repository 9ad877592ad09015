/*
 * Drives a report over ASS run results. On new data it preselects the newest finished, uncleared,
 * non-recalculated ASS run log. A log must be chosen before a query runs, and the row count is
 * computed only when the user clicks a label. The recaculate operation is checked in
 * beforeDoOperation: no recalc may be running, a recalc business plan must be configured, and a
 * log that already has recalculated rows needs confirmation. Both the confirmation and a
 * successful operation lead to doReCalculate, which saves a new recalc log, builds an ASS
 * environment around it, runs ASSReCaculateCPS and opens that log.
 */
package kd.mmc.mrp.report.ass;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.MutexFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.mmc.mrp.controlnode.framework.step.ass.ASSReCaculateCPS;
import kd.mmc.mrp.integrate.KDCloudASSEnv;
import kd.mmc.mrp.integrate.MRPIntegrateFactory;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.ResDataModelCollection;
import kd.mmc.mrp.utils.ASSUtil;

public class ASSDetailRptPlugin extends AbstractReportFormPlugin {
	private static final Log logger = LogFactory.getLog(ASSDetailRptPlugin.class);
	/**
	 * confirmCallBack matches this id to tell the recalc confirmation apart from any other message
	 * box on the form.
	 */
	private static final String CALL_BACK_CONFIRM_RE_CALC = "call_back_confirm_re_calc";
	/**
	 * Panel holding both count labels; it stays hidden until a query has run.
	 */
	private static final String KEY_COUNT_AP = "countap";
	/**
	 * The clickable label that triggers counting; once clicked it is swapped for amountlab.
	 */
	private static final String KEY_CALC_AMOUNT_LAB = "calcamountlab";
	private static final String KEY_AMOUNT_LAB = "amountlab";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only the calc label gets a click listener, so click() receives events from that control
		// alone.
		this.addClickListeners(KEY_CALC_AMOUNT_LAB);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// 默认赋值最后一次生成的运算日志
		QFilter qf1 = new QFilter("runtype", "=", "ASS");
		qf1.and("calculatestatus", "=", "A");// 完成
		qf1.and("clearstatus", "!=", 'B');// 已清理
		qf1.and("isrecalc", "=", false);// 非重算日志
		// Sorting by startdate descending with a limit of 1 reads only the most recent matching
		// log. If none matches, f_lognumber stays empty and verifyQuery blocks the query.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mrp_assmaterial_log",
				"id,number", new QFilter[] { qf1 }, "startdate desc", 1)) {
			if (dataSet.hasNext()) {
				Row row = dataSet.next();
				// The field is set by id. setReCalcEnable and beforeDoOperation later read it back
				// from the model as a DynamicObject.
				this.getModel().setValue("f_lognumber", row.get("id"));
			}
		}
		// Hiding the count panel here means counting can't be triggered before afterQuery shows
		// it.
		this.getView().setVisible(false, KEY_COUNT_AP);
	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		FilterInfo filter = queryParam.getFilter();
		Object logNumber = filter.getValue("f_lognumber");
		// Only a missing log is rejected here; every other check is left to the parent.
		if (null == logNumber) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请填写计划运算号。", "CPSDetailRptPlugin_0", "mmc-mrp-report", new Object[0]));
			return false;
		}
		return super.verifyQuery(queryParam);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		// 切换 "计划运算号" 或 "单据体" 刷新重算按钮是否可用
		if ("f_lognumber".equals(propName) || "f_entityname".equals(propName)) {
			// Both fields take part in the enable rule, so a change to either one re-evaluates the
			// button.
			this.setReCalcEnable();
		}
	}

	/**
	 * 设置是否可用重算按钮
	 */
	private void setReCalcEnable() {
		// 过滤条件上的计划运算号
		DynamicObject runLogFilter = (DynamicObject) this.getModel().getValue("f_lognumber");
		// 过滤条件上的单据体
		String entityNameFilter = (String) this.getModel().getValue("f_entityname");
		if (runLogFilter != null && "mrp_materialdetail_after".equals(entityNameFilter)) {
			long plangram = runLogFilter.getLong("plangram");
			// 找到最新的一期运算日志，判断是否是过滤条件是上选择的 计划运算号
			QFilter[] filters = new QFilter[] { new QFilter("plangram", "=", plangram), new QFilter("runtype", "=", "ASS"),
					new QFilter("calculatestatus", "=", "A"), new QFilter("clearstatus", "!=", 'B'),
					new QFilter("isrecalc", "=", false) };
			// Uses the same conditions as the default lookup, narrowed to the selected log's plan,
			// and keeps only the newest log. Example: if the plan has logs 10 (older) and 11
			// (newest), choosing 10 disables recalc and choosing 11 enables it.
			try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mrp_assmaterial_log",
					"id, number", filters, "startdate desc", 1)) {
				if (dataSet.hasNext()) {
					Row row = dataSet.next();
					Long latestRunLogId = row.getLong("id");
					boolean isLatest = latestRunLogId == runLogFilter.getLong("id");
					// If the query returns no log, this line is skipped and the button keeps its
					// current state.
					this.getView().setEnable(isLatest, "recaculate");
				}
			}
		}else {
			// With no log selected, or any entity other than the after-detail one, recalc is
			// disabled.
			this.getView().setEnable(false, "recaculate");
		}
	}

	@Override
	public void afterQuery(ReportQueryParam queryParam) {
		super.afterQuery(queryParam);
		// After every query the clickable label comes back and the old count is hidden, so a count
		// from an earlier query never sits beside new results.
		this.getView().setVisible(true, KEY_COUNT_AP);
		this.getView().setVisible(false, KEY_AMOUNT_LAB);
		this.getView().setVisible(true, KEY_CALC_AMOUNT_LAB);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		if (KEY_CALC_AMOUNT_LAB.equals(key)) {
			int count = this.countAmount();
			Label amountLab = this.getControl(KEY_AMOUNT_LAB);
			// The count fills the %s placeholder, so 42 rows show as the loaded text with 42 in
			// place.
			amountLab.setText(String.format(ResManager.loadKDString("共%s条", "ASSDetailRptPlugin_3", "mmc-mrp-report", new Object[0]), count));
			this.getView().setVisible(true, KEY_AMOUNT_LAB);
			this.getView().setVisible(false, KEY_CALC_AMOUNT_LAB);
		}
	}

	private int countAmount() {
		ReportQueryParam queryParam = this.getQueryParam();
		FilterInfo filterInfo = queryParam.getFilter();
		// 当前单据体
		String entityNameFilter = filterInfo.getString("f_entityname");
		// 过滤条件上的计划运算号
		if ("mrp_materialdetail_after".equals(entityNameFilter)) {
			DynamicObject logFilter = filterInfo.getDynamicObject("f_lognumber");
			if (logFilter == null) {
				return 0;
			}
			if (!isReCalc(logFilter.getPkValue())) {
				return 0;
			}
		}
		// The filters come from ASSDetailRptQuery using the same query parameters, so the count
		// follows the report's own filtering.
		QFilter[] qFilter = ASSDetailRptQuery.getQFilter(queryParam);
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityNameFilter,
				"entryentity.subentryentity.id detailid", qFilter, null);) {
			return dataSet.count("detailid", false);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		FormOperate op = (FormOperate) evt.getSource();
		// Only the recaculate operation is intercepted; every other operation passes through
		// untouched.
		if ("recaculate".equals(op.getOperateKey())) {
			DynamicObject logFilter = (DynamicObject) this.getModel().getValue("f_lognumber");
			if (logFilter == null) {
				// 请填写计划运算号
				this.getView().showTipNotification(
						ResManager.loadKDString("请填写计划运算号。", "CPSDetailRptPlugin_0", "mmc-mrp-report", new Object[0]));
				evt.setCancel(true);
				return;
			}
			String logIdStr = logFilter.getPkValue().toString();
			String logNumber = logFilter.getString("number");
			long planOrgId = logFilter.getLong("createorg_id");
			// 检查运算号是否在重算齐套
			if (isExistAssReCalcRunning(logIdStr, logNumber)) {
				// 该运算号正在重算齐套，请等待运算结束或终止运算后再进行计算
				this.getView().showTipNotification(ResManager.loadKDString("该运算号正在重算齐套，请等待运算结束或终止运算后再进行计算。",
						"ASSDetailRptPlugin_1", "mmc-mrp-report", new Object[0]));
				// Cancelling stops the operation, so afterDoOperation does not start a
				// recalculation.
				evt.setCancel(true);
				return;
			}
			// 设置里配置的重算齐套使用的计划方案
			if (!this.isExistReCalcBizPlanConfig(planOrgId)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请在“系统参数>制造云>物料需求计划”下维护重算齐套业务方案设置。", "ASSDetailRptPlugin_4", "mmc-mrp-report",new Object[0]));
				evt.setCancel(true);
			}else if(this.isReCalc(logFilter.getPkValue())) {
				this.getView().showConfirm(ResManager.loadKDString("此版本数据已齐套重算过，是否重新计算？","ASSDetailRptPlugin_2", "mmc-mrp-report", new Object[0])
						, MessageBoxOptions.OKCancel,new ConfirmCallBackListener(CALL_BACK_CONFIRM_RE_CALC, this));
				evt.setCancel(true);
			}
		}
	}

	private boolean isExistReCalcBizPlanConfig(long planOrgId) {
		// A zero id from ASSUtil means no recalc plan is configured for the organization.
		long reCalcBizPlanId = ASSUtil.getReCalcBizPlanId(planOrgId);
		return reCalcBizPlanId != 0;
	}

	private boolean isReCalc(Object logPk) {
		// 判断 （运算日志=过滤条件上的运算号 and 重算标识=true)的单据体mrp_materialdetail_after 是否存在数据
		QFilter[] filters = new QFilter[] { new QFilter("runlog", "=", logPk), new QFilter("isrecalc", "=", true) };
		// True when any after-detail row references this log and carries the recalc flag.
		return QueryServiceHelper.exists("mrp_materialdetail_after", filters);
	}

	/**
	 * 检查该运算号是否存在正在运算的重算齐套日志
	 * 
	 * @param srcLogIdStr
	 * @param srcLogNumber
	 * @return
	 */
	private boolean isExistAssReCalcRunning(String srcLogIdStr, String srcLogNumber) {
		// Reads lock info on the hard-coded mrp_materialplan record; a non-null map means a lock
		// is held.
		Map<String, String> lockMap = MutexFactory.createDataMutex().getLockInfo("2157497166455669760", "mmc.mrp", "mrp_materialplan");
		QFilter qFilter = new QFilter("srcnumber", "=", srcLogNumber);
		// Status D is what createNewLog writes on new recalc logs. A D log whose srcnumber equals
		// this run number therefore marks an unfinished recalc started from it.
		qFilter.and(new QFilter("calculatestatus", "=", "D"));
		qFilter.and(new QFilter("runtype", "=", "ASS"));
		boolean isExist = QueryServiceHelper.exists("mrp_assmaterial_log", new QFilter[] { qFilter });
		// The lock is released only when one is held but no running recalc log exists. While a run
		// is active the lock is left in place.
		if (!isExist && lockMap != null) {
			// 如果已经被锁了，但是已经没有处于运算状态的齐套重算，说明出现了异常，那么进行排他锁的释放
			MutexFactory.createDataMutex().release("2157497166455669760", "mrp_materialplan", "edit");
		}
		return isExist;
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		String callBackId = evt.getCallBackId();
		MessageBoxResult result = evt.getResult();
		// Recalculation starts only when this callback id comes back with a Yes result.
		if (CALL_BACK_CONFIRM_RE_CALC.equals(callBackId) && MessageBoxResult.Yes == result) {
			this.doReCalculate();
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		String operateKey = evt.getOperateKey();
		OperationResult operationResult = evt.getOperationResult();
		// Runs only after recaculate succeeds; cancelled or failed operations skip it.
		if ("recaculate".equals(operateKey) && operationResult.isSuccess()) {
			// 执行重算齐套之后
			this.doReCalculate();
		}
	}

	/**
	 * 生成新的运算日志并执行重算齐套
	 */
	private void doReCalculate() {
		DynamicObject log = (DynamicObject) this.getModel().getValue("f_lognumber");
		// Reloads the full log by primary key, and the later reads of createorg, number, iskeypart
		// and ispurchaseopt use this copy.
		log=BusinessDataServiceHelper.loadSingleFromCache(log.getPkValue(), "mrp_assmaterial_log");

		DynamicObject calculateLog = this.createNewLog(log);
		DynamicObject createOrg = log.getDynamicObject("createorg");
		// "0" is passed to the code rule when the log has no creating organization.
		String createOrgId = createOrg == null ? "0" : createOrg.getPkValue().toString();
		// 运算日志单据类型
		String number = CodeRuleServiceHelper.getNumber("mrp_assmaterial_log", calculateLog, createOrgId);
		// A blank number means no code rule applies. Returning here leaves the new log unsaved and
		// nothing runs.
		if (StringUtils.isBlank(number)) {
			getView().showTipNotification(
					ResManager.loadKDString("运算日志编码规则不存在。", "ASSDetailRptPlugin_0", "mmc-mrp-report", new Object[0]));
			return;
		}

		// The code-rule number replaces the run number that createNewLog copied in; srcnumber
		// still holds the run number.
		calculateLog.set("number", number);
		ORM.create().save(calculateLog);
		// Clearing the cache after saving makes later loads see the newly saved log.
		BaseDataServiceHelper.clearCache(calculateLog);

		// The environment is built around the saved log. Its cache and resource model are
		// initialized and the plan is set before ASSReCaculateCPS runs.
		KDCloudASSEnv env = (KDCloudASSEnv) MRPIntegrateFactory.createMRPEnv(calculateLog);
		CacheDatas cache = env.getService(CacheDatas.class);
		cache.init();
		
		// 设置计划方案
		PlanModel planModel = env.getService(PlanModel.class);
		planModel.setPlan(BusinessDataServiceHelper.loadSingle(2157497166455669760L, "mrp_materialplan"));

		// 创建一个资源数据模型
		ResDataModelCollection resDataModel = env.getService(ResDataModelCollection.class);
		resDataModel.init();

		new ASSReCaculateCPS().run(env);
		// The saved log's id is shown in a new tab once the run returns.
		showLogForm(calculateLog.getLong("id"));
	}

	private void showLogForm(long id) {
		BillShowParameter formShowParameter = new BillShowParameter();
		String formId = "mrp_assmaterial_log";
		formShowParameter.setFormId(formId);
		// Opens in edit status as a new main tab; the id is passed both as the primary key and as
		// a custom parameter.
		formShowParameter.setStatus(OperationStatus.EDIT);
		formShowParameter.setPkId(id);
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		formShowParameter.setCustomParam("id", id);
		this.getView().showForm(formShowParameter);
	}

	private DynamicObject createNewLog(DynamicObject log) {
		// 编码 = 运算号
		String number = log.getString("number");
		DynamicObject createOrg = log.getDynamicObject("createorg");
		DynamicObject plangram = BusinessDataServiceHelper.loadSingle(2157497166455669760L, "mrp_materialplan");
		DynamicObject caculateLog = ORM.create().newDynamicObject("mrp_assmaterial_log");
		// When the plan record can't be loaded, a new object with none of the fields below is
		// returned.
		if (plangram == null) {
			logger.error("供应能力评估-重算齐套：未找到预置的供应能力评估方案（id：2157497166455669760）");
			return caculateLog;
		}
		String plantype = PlanModel.getPlanType(plangram);

		caculateLog.set("number", number);
		caculateLog.set("createorg", createOrg);
		caculateLog.set("useorg", createOrg);
		caculateLog.set("runtype", "ASS");
		caculateLog.set("plantype", plantype);
		// clearstatus 'A' keeps the log out of the cleared-log exclusion (!= 'B') used by the
		// lookups.
		caculateLog.set("clearstatus", 'A');
		caculateLog.set("status", 'C');
		caculateLog.set("enable", '1');

		// 设置计划方案
		caculateLog.set("plangram", plangram.getLong("id"));
		caculateLog.set("programnumber", plangram.getString("number"));
		caculateLog.set("programname", plangram.getString("name"));

		caculateLog.set("plandate", new Date());
		caculateLog.set("creator", RequestContext.get().getCurrUserId());
		// Records the name and id of the form that launched the recalc.
		caculateLog.set("operatmode", this.getView().getFormShowParameter().getFormName());
		caculateLog.set("operatmodekey", this.getView().getFormShowParameter().getFormId());
		// Status D marks the log as running for isExistAssReCalcRunning.
		caculateLog.set("calculatestatus", "D");
		caculateLog.set("startdate", new Date());
		caculateLog.set("ctrlstrategy", "7");
		caculateLog.set("plangramentity", "mrp_materialplan");
		// The key-part and purchase options are copied from the source log.
		caculateLog.set("iskeypart", log.getBoolean("iskeypart"));
		caculateLog.set("ispurchaseopt", log.getBoolean("ispurchaseopt"));

		// 重算齐套字段标识
		caculateLog.set("isrecalc", true);

		// 来源运算日志
		caculateLog.set("srcnumber", number);
		return caculateLog;
	}

}
