/*
 * Runs the report form for the shortage details of a supply assessment run. It filters material
 * groups, counts rows on demand, checks and performs bulk satisfy, confirm and unconfirm actions
 * on selected rows, opens an import form and trims exports to the selected rows. Before each query
 * it stores an empty JSON list in a distributed cache keyed by page id and passes that id on as
 * reportCacheId. The checks and actions later read that cache as a list indexed by one-based row
 * number minus one, and beforeClosed drops the entry. Writes go straight to
 * t_mrp_assshortagedetaile as batched SQL under per-run distributed locks, and afterQuery enables
 * the action buttons only when the chosen run number is the latest one for its plan.
 */
package kd.mmc.mrp.report.ass;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mrp.common.util.DoubleArrayBinarySerializer;

/**
 * Description 供应评估欠料明细报表插件
 */
public class ASSShortageDetailNewRptPlugin extends AbstractReportFormPlugin {

    /**
     * 报表查询算法key
     */
    private static final String ALGO_KEY = ASSShortageDetailNewRptPlugin.class.getName();

    /**
     * assreport-pagecache 缓存
     * key : pageid
     * value : 表格每行数据
     */
    private static final DistributeSessionlessCache assReportCache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("assreport-pagecache", new DistributeCacheHAPolicy(true, true));
    /**
     * 表格 用来区分唯一行主键的字段名称
     */
    static final String KEY_SUB_ENTRY_ID = "subentryid";
    /**
     * 按钮行 默认满足操作
     */
    private static final String OP_SATISFY = "satisfy";
    /**
     * 按钮行 确认操作
     */
    private static final String OP_CONFIRM = "confirm";
    /**
     * 按钮行 取消确认操作
     */
    private static final String OP_UN_CONFIRM = "unconfirm";
    /**
     * 按钮行 导入操作
     */
    private static final String OP_IMPORT = "import";
    /**
     * 统计区
     */
    private static final String KEY_COUNT_AP = "countap";

    /**
     * Key of the clickable label that starts the row count; click swaps it for the amount label,
     * and afterQuery swaps them back after every query.
     */
    private static final String KEY_CALC_AMOUNT_LAB = "calcamountlab";
    /**
     * 总计数量显示标签
     */
    private static final String KEY_AMOUNT_LAB = "amountlab";
    /**
     * 分布式锁 默认满足
     */
    private static final String LOCK_KEY_SATISFY = "mmc/mrp/assshortagerpt/satisfy/";
    /**
     * 分布式锁 确认和取消确认
     */
    private static final String LOCK_KEY_CONFIRM = "mmc/mrp/assshortagerpt/confirm/";
    /**
     * 批处理 数量
     */
    private static final int BATCH_NUM = 1000;

    /**
     * 导入单据 回调key
     */
    private static final String CALL_BACK_IMPORT = "callBackImport";

    /**
     * Hooks up the material group F7 check, the count label's click and the toolbar item clicks;
     * itemClick and click below react only because these listeners are registered here.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 添加配料分组过滤的select事件
        BasedataEdit matGroupFilter = this.getControl("matgroupfilter");
        matGroupFilter.addBeforeF7SelectListener(this::beforeMatGroupFilterF7Select);
        this.addClickListeners(KEY_CALC_AMOUNT_LAB);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // selectall marks every report row, while cancleall clears the selection by passing an
        // empty row array.
        if (evt.getItemKey().equals("selectall")) {
            ReportList reportList = getControl("reportlistap");
            reportList.selectAllRows();
        } else if (evt.getItemKey().equals("cancleall")) {
            ReportList reportList = getControl("reportlistap");
            int[] selectrows = {};
            reportList.selectRows(selectrows, 0);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // The total is computed only when the label is clicked; the result label is then shown and
        // the trigger hidden until the next query resets both.
        if (KEY_CALC_AMOUNT_LAB.equals(key)) {
            int count = countAmount();
            Label amountLab = getControl(KEY_AMOUNT_LAB);
            amountLab.setText(String.format(ResManager.loadKDString("共%s条", "ASSDetailRptPlugin_3", "mmc-mrp-report"), count));
            getView().setVisible(Boolean.TRUE, KEY_AMOUNT_LAB);
            getView().setVisible(Boolean.FALSE, KEY_CALC_AMOUNT_LAB);
        }
    }

    /**
     * 计算查询结果总条数
     * @return 总条数
     */
    private int countAmount() {
        // Rebuilds the report's filters from the current query parameters through
        // ASSShortageDetailRptNewQuery.buildFilter and queries only the entry ids of
        // mrp_assshortagedetail.
        ReportQueryParam queryParam = this.getQueryParam();
        QFilter[] filters = ASSShortageDetailRptNewQuery.buildFilter(queryParam);
        DataSet dataSet = QueryServiceHelper.queryDataSet("ASS_ENTRY_ID_QUERY", "mrp_assshortagedetail",
                "entryentity.id assentryid", filters, "");
        try {
            // The distinct count of assentryid is multiplied by four, so 250 distinct entries give
            // a shown total of 1000; the data set is closed in finally even when counting throws.
            return dataSet.count("assentryid", false) * 4;
        } finally {
            if (dataSet != null) dataSet.close();
        }
    }


    /**
     * Runs before the material group F7 opens. It cancels with a tip when no run number is chosen,
     * when the run has no createorg, or when the plan org's parameters lack materialgroupstandard;
     * otherwise it limits the list to groups of that standard.
     */
    private void beforeMatGroupFilterF7Select(BeforeF7SelectEvent e) {
        // 计划运算号必录
        DynamicObject assLogFilter = (DynamicObject) this.getModel().getValue("asslogfilter");
        if (assLogFilter == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“计划运算号”。", "ASSShortageDetailRptPlugin_0",
                    "mmc-mrp-report"));
            e.setCancel(true);
            return;
        }
        ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
        DynamicObject planOrg = assLogFilter.getDynamicObject("createorg");
        if (planOrg == null) {
            this.getView().showTipNotification(ResManager.loadKDString("“计划运算号”数据异常，计划组织为空。",
                    "ASSShortageDetailRptPlugin_1", "mmc-mrp-report"));
            e.setCancel(true);
            return;
        }
        // 获取计划组织的物料标准
        long planOrgId = planOrg.getLong("id");
        // Parameters are loaded from cache for the app id given here and the plan org's id, so
        // each plan org can carry its own classification standard.
        AppParam appParam = new AppParam("0MBBBZ1L5IAW", planOrgId);
        Map<String, Object> mrpParam = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        Map<String, Object> materialGroupStandard = (Map) mrpParam.get("materialgroupstandard");
        if (materialGroupStandard == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请在“系统参数>制造云>物料需求计划”下维护物料供应评估方案物料分类标准设置。",
                    "ASSShortageDetailRptPlugin_2", "mmc-mrp-report"));
            e.setCancel(true);
            return;
        }
        // Only after all three checks pass is the F7 switched to the generic list form and
        // filtered by the standard's id.
        formShowParameter.setFormId("bos_listF7");
        e.addCustomQFilter(new QFilter("standard", "=", materialGroupStandard.get("id")));
    }

    /**
     * 新建时，将最新的运算号取出，给运算号默认值。
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Picks the default run number: the newest ASS run by startdate whose calculatestatus is
        // A, whose clearstatus is not B and whose isrecalc is false; if none matches, asslogfilter
        // stays empty.
        QFilter qf1 = new QFilter("runtype", "=", "ASS");
        qf1.and("calculatestatus", "=", "A");
        qf1.and("clearstatus", "!=", 'B');
        qf1.and("isrecalc", "=", Boolean.FALSE);
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mrp_assmaterial_log",
                "id,number", new QFilter[]{qf1}, "startdate desc", 1);
        try {
            if (dataSet.hasNext()) {
                Row row = dataSet.next();
                getModel().setValue("asslogfilter", row.get("id"));
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        // 隐藏统计区
        getView().setVisible(false, KEY_COUNT_AP);
    }

    /**
     * Delegates to the base class only, so no extra cell style rules are added here.
     */
    @Override
    public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {
        super.setCellStyleRules(cellStyleRules);
    }

    private void setDateColumnStyle(List<CellStyleRule> cellStyleRules) {
    }

    /**
     * Builds a rule that paints the given field red whenever its value is below zero, using the
     * field key itself inside the condition string.
     */
    private CellStyleRule buildDateCellStyleRule(String dateFieldKey) {
        CellStyleRule cellStyleRule = new CellStyleRule();
        cellStyleRule.setFieldKey(dateFieldKey);
        cellStyleRule.setForeColor("red");
        cellStyleRule.setCondition(dateFieldKey + " < 0");
        return cellStyleRule;
    }

    /**
     * Sends each operation to its check before it runs; a check stops the operation by setting
     * cancel on args, and operations other than these three pass through unchecked.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (OP_SATISFY.equals(operateKey)) {
            satisfyValidate(args);
        } else if (OP_CONFIRM.equals(operateKey)) {
            confirmOrUnConfirmValidate(args, true);
        } else if (OP_UN_CONFIRM.equals(operateKey)) {
            confirmOrUnConfirmValidate(args, false);
        }
    }

    /**
     * 确认和取消确认前 预校验
     *
     * @param args
     * @param isConfirm
     */
    private void confirmOrUnConfirmValidate(BeforeDoOperationEventArgs args, boolean isConfirm) {
        // Selected rows are one-based: under select-all every number from 1 to the model's row
        // count is built, otherwise the entry state's own selection is used.
        ReportList reportList = getControl("reportlistap");
        int[] selectedRows;
        if (reportList.getEntryState().isSelectAllRows()) {
            // 选择全部行
            int totalCount = reportList.getReportModel().getRowCount();
            selectedRows = new int[totalCount];
            for (int i = 0; i < totalCount; i++) {
                selectedRows[i] = i + 1;
            }
        } else {
            selectedRows = reportList.getEntryState().getSelectedRows();
        }
        if (selectedRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "请先选择数据。", "ASSShortageDetailRptPlugin_3", "mmc-mrp-report"));
            args.setCancel(true);
            return;
        }
        // Reads the per-page JSON list stored at query time; selected row i maps to list index i -
        // 1, so the cache must hold one element per report row, in report order.
        String s = assReportCache.get(getPageCache().getPageId());
        LinkedList<Map<String, Object>> entryLists = SerializationUtils.fromJsonString(s, LinkedList.class);
        // Several report rows can share one assentryid; exSet makes sure each entry is checked
        // once, by its first selected row.
        Set<Long> exSet = new HashSet<>(2);
        // 遍历选定行，检查确认状态
        if (reportList.getEntryState().isSelectAllRows()) {
            // 选择全部行
            for (int i : selectedRows) {
                Map<String, Object> model = entryLists.get(i - 1);
                if (exSet.contains(model.get("assentryid"))) {
                    // 去除重复行
                    continue;
                }
                exSet.add((Long) model.get("assentryid"));
                if (isConfirm && !reportList.getReportModel().getValue(i, "confirmstatus")
                        .equals("A")) {
                    this.getView().showTipNotification(ResManager.loadKDString("选定行不存在未确认的数据，请重新选择。",
                            "ASSShortageDetailRptPlugin_7", "mmc-mrp-report"));
                    args.setCancel(true);
                }
                if (!isConfirm && !reportList.getReportModel().getValue(i, "confirmstatus")
                        .equals("B")) {
                    this.getView().showTipNotification(ResManager.loadKDString("选定行不存在已确认的数据，请重新选择。",
                            "ASSShortageDetailRptPlugin_8", "mmc-mrp-report"));
                    args.setCancel(true);
                }
            }
        } else {
            // With a normal selection, both the entry id and confirmstatus are read from the
            // report model row by row.
            for (int i : selectedRows) {
                if (exSet.contains(reportList.getReportModel().getValue(i, "assentryid"))) {
                    // 去除重复行
                    continue;
                }
                exSet.add((Long) reportList.getReportModel().getValue(i, "assentryid"));
                if (isConfirm && !reportList.getReportModel().getValue(i, "confirmstatus")
                        .equals("A")) {
                    this.getView().showTipNotification(ResManager.loadKDString("选定行不存在未确认的数据，请重新选择。",
                            "ASSShortageDetailRptPlugin_7", "mmc-mrp-report"));
                    args.setCancel(true);
                }
                if (!isConfirm && !reportList.getReportModel().getValue(i, "confirmstatus")
                        .equals("B")) {
                    this.getView().showTipNotification(ResManager.loadKDString("选定行不存在已确认的数据，请重新选择。",
                            "ASSShortageDetailRptPlugin_8", "mmc-mrp-report"));
                    args.setCancel(true);
                }
            }
        }

    }

    /**
     * 满足操作校验 用户选择的是否 都满足默认满足
     *
     * @param args
     */
    private void satisfyValidate(BeforeDoOperationEventArgs args) {
        // Uses the same one-based row selection as the confirm check; an empty selection shows a
        // tip and cancels before the cache is read.
        ReportList reportList = getControl("reportlistap");
        // 判断当前是全选还是普通选择
        int[] selectedRows;
        if (reportList.getEntryState().isSelectAllRows()) {
            // 选择全部行
            int totalCount = reportList.getReportModel().getRowCount();
            selectedRows = new int[totalCount];
            for (int i = 0; i < totalCount; i++) {
                selectedRows[i] = i + 1;
            }
        } else {
            selectedRows = reportList.getEntryState().getSelectedRows();
        }

        if (selectedRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "请先选择数据。", "ASSShortageDetailRptPlugin_3", "mmc-mrp-report"));
            args.setCancel(true);
            return;
        }
        String s = assReportCache.get(getPageCache().getPageId());
        LinkedList<Map<String, Object>> entryLists = SerializationUtils.fromJsonString(s, LinkedList.class);
        Set<Long> exSet = new HashSet<>(2);
        // 遍历选定行，检查确认状态
        for (int i : selectedRows) {
            // Every check here reads the cached row map, including confirmstatus and the
            // isShortage flag, so the cached rows must carry both keys, with isShortage as a
            // boolean.
            Map<String, Object> model = entryLists.get(i - 1);
            if (exSet.contains(model.get("assentryid"))) {
                // 去除重复行
                continue;
            }
            exSet.add((Long) model.get("assentryid"));
            // A confirmed entry (status B) cannot be satisfied, and the tip names its row number;
            // an entry whose isShortage is false is rejected too. Both cancel without leaving the
            // loop, so several tips can appear.
            if (model.get("confirmstatus").equals("B")) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行确认状态=“已确认”，不允许默认满足。",
                        "ASSShortageDetailRptPlugin_14", "mmc-mrp-report"), i));
                args.setCancel(true);
            } else if (!(boolean) model.get("isShortage")) {
                // 选中行不存在供需缺口小于0的数据，不满足默认满足条件
                this.getView().showTipNotification(ResManager.loadKDString("选定行日期列不存在供需缺口小于0的数据，请重新选择。",
                        "ASSShortageDetailRptPlugin_4", "mmc-mrp-report"));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Drops this page's cached rows so they do not outlive the form.
        assReportCache.remove(getPageCache().getPageId());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Does the actual work once the operation has run. satisfy, confirm and unconfirm each
        // read the selection and the cache again, and import opens a modal form.
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (OP_SATISFY.equals(operateKey)) {
            satisfy();
        } else if (OP_CONFIRM.equals(operateKey)) {
            confirmOrUnConfirm(true);
        } else if (OP_UN_CONFIRM.equals(operateKey)) {
            confirmOrUnConfirm(false);
        } else if (OP_IMPORT.equals(operateKey)) {
            showImportForm();
        }
    }


    /**
     * 展示导入单据表单
     */
    private void showImportForm() {
        // Opens the import form modally, with the import plugin attached and a close callback
        // keyed by CALL_BACK_IMPORT, which closedCallBack uses to report success.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setHasRight(true);
        formShowParameter.setFormId("mrp_prod_fctimport");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, CALL_BACK_IMPORT));
        formShowParameter.addCustPlugin(ASSShortageImportNewPlugin.class.getName());
        // 设置单据默认值
        DynamicObject assLogFilter = getQueryParam().getFilter().getDynamicObject("asslogfilter");
        formShowParameter.setCustomParam("calcNo", assLogFilter.getString("number"));
        String showDateColumnStr = (String) getQueryParam().getCustomParam().get("allShowDateColumns");
        formShowParameter.setCustomParam("allShowDateColumns",showDateColumnStr);
        getView().showForm(formShowParameter);
    }


    /**
     * 批量确认处理
     * 根据运算号判断是否正在进行确认或取消确认的操作，二者互斥
     * 分布式锁
     *
     * @param isConfirm 是否操作为确认，true：确认 false：取消确认
     */
    private void confirmOrUnConfirm(boolean isConfirm) {
        // 获取计划运算号，作为分布式锁的key。确认和取消确认都用同一个锁，避免重复操作
        DynamicObject assLogFilter = getQueryParam().getFilter().getDynamicObject("asslogfilter");
        // Without a run number in the query filter there is no lock key, so the method returns
        // without a message.
        if (assLogFilter == null) {
            return;
        }
        long assLogId = assLogFilter.getLong("id");
        // Confirm and unconfirm share one lock per run id, built by appending the id to the
        // prefix. tryLock does not wait, so a second user on the same run gets a tip and nothing
        // is written.
        DLock lock = DLock.create(LOCK_KEY_CONFIRM + assLogId).fastMode();
        boolean tryLock = lock.tryLock();
        if (!tryLock) {
            // 存在其他用户正在执行操作，本次操作不执行。
            this.getView().showTipNotification(ResManager.loadKDString("该运算号其他用户正在进行“确认”或“取消确认”操作，请稍后再试。",
                    "ASSShortageDetailRptPlugin_9", "mmc-mrp-report"));
            return;
        }
        try {
            // 获取用户选定的行
            ReportList reportList = getControl("reportlistap");
            int[] selectedRows;
            // The selection is read again here rather than passed on from the check; an empty
            // selection returns inside try, so finally still releases the lock.
            if (reportList.getEntryState().isSelectAllRows()) {
                // 选择全部行
                int totalCount = reportList.getReportModel().getRowCount();
                selectedRows = new int[totalCount];
                for (int i = 0; i < totalCount; i++) {
                    selectedRows[i] = i + 1;
                }
            } else {
                selectedRows = reportList.getEntryState().getSelectedRows();
            }
            if (selectedRows.length == 0) {
                return;
            }
            // 从缓存获取选定行的数据
            String s = assReportCache.get(getPageCache().getPageId());
            LinkedList<Map<String, Object>> entryLists = SerializationUtils.fromJsonString(s, LinkedList.class);
            // Entry ids are gathered into a set, so duplicate report rows of one entry produce a
            // single update.
            Set<Long> entryIdSet = new HashSet<>(selectedRows.length);
            for (int i : selectedRows) {
                entryIdSet.add((Long) entryLists.get(i - 1).get("assentryid"));
            }
            // Updates the detail entries by entry id with direct SQL on the scm route, outside the
            // report model, so the page must be refreshed to show the change, as the success tip
            // says.
            String updateSql = "update t_mrp_assshortagedetaile set fconfirmstatus = ?, fconfirmuser = ? where fentryid = ?;";
            // 修改选定行的确认状态和确认人
            long currUserId = RequestContext.get().getCurrUserId();
            List<Object[]> updateParam = new ArrayList<>(BATCH_NUM);
            for (Long entryId : entryIdSet) {
                // Confirm writes status B with the current user id; unconfirm writes status A and
                // user 0.
                if (isConfirm) {
                    updateParam.add(new Object[]{"B", currUserId, entryId});
                } else {
                    updateParam.add(new Object[]{"A", 0L, entryId});
                }
                // Parameters are flushed every BATCH_NUM rows and the remainder after the loop, so
                // 2500 ids give batches of 1000, 1000 and 500.
                if (updateParam.size() >= BATCH_NUM) {
                    DB.executeBatch(DBRoute.of("scm"), updateSql, updateParam);
                    updateParam.clear();
                }
            }
            if (!updateParam.isEmpty()) {
                DB.executeBatch(DBRoute.of("scm"), updateSql, updateParam);
            }
            if (isConfirm) {
                this.getView().showSuccessNotification(ResManager.loadKDString("确认操作成功，请刷新数据。", "ASSShortageDetailRptPlugin_10", "mmc-mrp-report"));
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("取消确认操作成功，请刷新数据。", "ASSShortageDetailRptPlugin_11", "mmc-mrp-report"));
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        // Each query resets this page's cache entry to an empty JSON list and puts the page id
        // into the query's custom params as reportCacheId; this class writes no row maps into that
        // entry.
        super.beforeQuery(queryParam);
        LinkedList<Map<String, Object>> entryModels = new LinkedList<>();
        queryParam.getCustomParam().put("reportCacheId", getPageCache().getPageId());
        assReportCache.put(this.getPageCache().getPageId(), SerializationUtils.toJsonString(entryModels));
    }

    /**
     * 默认满足
     * 操作涉及前端传入数据的修改，使用分布式锁
     * 对用户选定的行，存在供需缺口小于0的进行满足操作。
     * 本方法是无状态的，计算每行供需缺口时，前一行的供需缺口为 初始供需缺口
     */
    private void satisfy() {
        // 获取计划运算号，作为分布式锁的key
        DynamicObject assLogFilter = getQueryParam().getFilter().getDynamicObject("asslogfilter");
        // Satisfy uses its own lock prefix, so two satisfy calls on the same run exclude each
        // other, but satisfy does not exclude confirm or unconfirm.
        if (assLogFilter == null) {
            return;
        }
        long assLogId = assLogFilter.getLong("id");
        DLock lock = DLock.create(LOCK_KEY_SATISFY + assLogId).fastMode();
        boolean tryLock = lock.tryLock();
        if (!tryLock) {
            // 存在其他用户正在执行操作，本次操作不执行。
            this.getView().showTipNotification(ResManager.loadKDString("该运算号其他用户正在进行“默认满足”操作，请稍后再试。",
                    "ASSShortageDetailRptPlugin_6", "mmc-mrp-report"));
            return;
        }
        try {
            // 获取用户选定的行
            ReportList reportList = getControl("reportlistap");
            int[] selectedRows;
            if (reportList.getEntryState().isSelectAllRows()) {
                // 选择全部行
                int totalCount = reportList.getReportModel().getRowCount();
                selectedRows = new int[totalCount];
                for (int i = 0; i < totalCount; i++) {
                    selectedRows[i] = i + 1;
                }
            } else {
                selectedRows = reportList.getEntryState().getSelectedRows();
            }
            if (selectedRows.length == 0) {
                return;
            }
            // 从缓存获取选定行的数据
            String s = assReportCache.get(getPageCache().getPageId());
            LinkedList<Map<String, Object>> entryLists = SerializationUtils.fromJsonString(s, LinkedList.class);
            Set<Long> entryIdSet = new HashSet<>(selectedRows.length);
            // Selected rows map to cached entry ids as in confirm; the entries are then read again
            // from mrp_assshortagedetail, so the recalculation works on the stored arrays and not
            // on the cached view.
            for (int i : selectedRows) {
                entryIdSet.add((Long) entryLists.get(i - 1).get("assentryid"));
            }
            QFilter[] filters = new QFilter[]{new QFilter("entryentity.id", "in", entryIdSet)};
            List<String> selectFields = new ArrayList<>();
            selectFields.add("entryentity.id as assentryid");
            // Each tag field holds a serialized double array; the four arrays are parallel and are
            // indexed together below.
            selectFields.add("entryentity.cconfirmqtytxt_tag as cconfirmqtytxt");
            selectFields.add("entryentity.cshortageqtytxt_tag as cshortageqtytxt");
            selectFields.add("entryentity.cinvqtytxt_tag as cinvqtytxt");
            selectFields.add("entryentity.crequireqtytxt_tag as crequireqtytxt");
            DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO_KEY, "mrp_assshortagedetail",
                    String.join(",", selectFields), filters, null);
            List<Object[]> updateDataList = new ArrayList<>(160);
            Date currentDate = new Date();
            long currUserId = RequestContext.get().getCurrUserId();
            for (Row row : dataSet) {
                Long entryId = row.getLong("assentryid");
                boolean existShortage = false;
                String cconfirmqtytxt = row.getString("cconfirmqtytxt");
                String cshortageqtytxt = row.getString("cshortageqtytxt");
                String cinvqtytxt = row.getString("cinvqtytxt");
                String crequireqtytxt = row.getString("crequireqtytxt");
                // 数量以序列化后的数组存储
                if (StringUtils.isNotEmpty(cconfirmqtytxt) && StringUtils.isNotEmpty(cshortageqtytxt)) {
                    double[] cconfirmqtys, cshortageqtys, cinvqtys, crequireqtys;
                    try {
                        cconfirmqtys = DoubleArrayBinarySerializer.deserialize(cconfirmqtytxt);
                        cshortageqtys = DoubleArrayBinarySerializer.deserialize(cshortageqtytxt);
                        cinvqtys = DoubleArrayBinarySerializer.deserialize(cinvqtytxt);
                        crequireqtys = DoubleArrayBinarySerializer.deserialize(crequireqtytxt);
                        double preRowShortageQty = 0;
                        double preRowReCalcShortageQty = 0;
                        // The loop runs over the shortage array's length, so the other three
                        // arrays must be at least as long.
                        for (int i = 0; i < cshortageqtys.length; i++) {
                            double cshortageqty = cshortageqtys[i];
                            double cconfirmqty = cconfirmqtys[i];
                            double cinvqty = cinvqtys[i];
                            double crequireqty = crequireqtys[i];
                            // existShortage is never reset within an entry: once one negative
                            // shortage is seen, every later element is recalculated.
                            if (0 > cshortageqty) {
                                // 判断配料是否已经存在供需缺口小于0的数据
                                existShortage = true;
                            }
                            double satisfyQty;
                            // Before the first negative shortage nothing changes, and both
                            // trackers simply follow the stored shortage.
                            if (!existShortage) {
                                preRowShortageQty = cshortageqty;
                                preRowReCalcShortageQty = cshortageqty;
                            } else {
                                // 出现缺口后，根据前一行供需缺口重新计算默认确认数量和供需缺口
                                boolean needUpdate = true;
                                // Example with confirm 0 and inventory 0 throughout, stored
                                // shortages [100, -50, -80] and requirements 150 and 30 at indexes
                                // 1 and 2. At index 1 the previous stored shortage 100 is
                                // non-negative, so satisfy = 0 - (-50) = 50 and the new shortage =
                                // 100 + 50 + 0 - 150 = 0. At index 2 the previous stored shortage
                                // -50 is negative, so satisfy = 80 - 50 + 0 = 30 and the new
                                // shortage = 0 + 30 + 0 - 30 = 0.
                                if (0 > cshortageqty) {
                                    if (preRowShortageQty >= 0) {
                                        // 前一行供需缺口非负，默认确认数量需补足当前行的缺口
                                        satisfyQty = cconfirmqty - cshortageqty;
                                    } else {
                                        // 如果上一行供需缺口本身就是负数，则当前选中行的有效缺口 = 前一行的供需缺口绝对值+当前行的既有需求
                                        // 如果前一行的缺口为-300，当前需求为200，则有效缺口变为200+300更大的需求
                                        satisfyQty = Math.abs(cshortageqty) + preRowShortageQty + cconfirmqty;
                                    }
                                } else if(preRowShortageQty < 0){
                                    // 当前行供需缺口大于等于0，前一行的供需缺口为负，前一行缺口并入当前行的默认确认数量
                                    satisfyQty = cconfirmqty + preRowShortageQty;
                                }else {
                                    // When the current and previous stored shortages are both
                                    // non-negative, the arrays keep their values, but the
                                    // recomputed shortage still feeds the next element.
                                    needUpdate = false;
                                    satisfyQty = cconfirmqty;
                                }
                                // 供需缺口 = 上一行有效缺口 + 默认确认数量 + 可用库存 - 需求数量
                                double reCalcShortageQty = preRowReCalcShortageQty + satisfyQty + cinvqty - crequireqty;
                                // 修改供需缺口和默认确认数量
                                if (needUpdate) {
                                    // Continuing the example with stored shortage 30 at index 3,
                                    // inventory 110 and requirement 0: the previous stored
                                    // shortage -80 is negative, so satisfy = 0 + (-80) = -80 and
                                    // the new shortage = 0 - 80 + 110 - 0 = 30.
                                    cconfirmqtys[i] = satisfyQty;
                                    cshortageqtys[i] = reCalcShortageQty;
                                }
                                // 将当前行的参数，赋值为前一行参数，方便下次循环。
                                preRowShortageQty = cshortageqty;
                                // The previous-row tracker keeps the stored shortage, not the
                                // recomputed one, and it alone picks the branch; the recomputed
                                // tracker carries the running total used in the formula.
                                preRowReCalcShortageQty = reCalcShortageQty;
                            }
                        }
                        // 缺口和确认数量修改后，重新序列化
                        if (existShortage) {
                            // Only entries with at least one negative shortage are queued, each
                            // with the current user and one timestamp shared by the whole
                            // operation.
                            updateDataList.add(new Object[]{
                                    DoubleArrayBinarySerializer.serialize(cconfirmqtys),
                                    DoubleArrayBinarySerializer.serialize(cshortageqtys),
                                    currUserId,
                                    currentDate,
                                    entryId,
                            });
                        }
                    } catch (IOException e) {
                        // A deserialization failure aborts the whole operation before any update
                        // runs, because the batch writes start only after every row has been
                        // processed.
                        throw new KDBizException(ResManager.loadKDString("执行失败，请检查欠料评估汇总底表数据是否正确。",
                                "ASSShortageImportNewPlugin_1", "mmc-mrp-report"));
                    }
                }
            }
            dataSet.close();
            // 默认满足直接保存
            String updateEntrySql = "update t_mrp_assshortagedetaile set fcconfirmqtytxt_tag= ? " +
                    ",fcshortageqtytxt_tag = ? , fentrymodifier = ?, fentrymodifydate = ? where fentryid = ?;";
            // Queued rows are written in BATCH_NUM chunks to the scm route; if no entry had a
            // shortage, no SQL runs, yet the success tip still shows.
            List<Object[]> eparamList = new ArrayList<>(updateDataList.size());
            for (Object[] objects : updateDataList) {
                eparamList.add(objects);
                if (eparamList.size() >= BATCH_NUM) {
                    DB.executeBatch(DBRoute.of("scm"), updateEntrySql, eparamList);
                    eparamList.clear();
                }
            }
            if (!eparamList.isEmpty()) {
                DB.executeBatch(DBRoute.of("scm"), updateEntrySql, eparamList);
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("默认满足操作成功，请刷新数据。",
                    "ASSShortageDetailRptPlugin_5", "mmc-mrp-report"));
        } finally {
            lock.unlock();
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // Only a String return value from the import form counts as success; closing it without
        // one shows nothing.
        if (CALL_BACK_IMPORT.equals(actionId)) {
            if (returnData instanceof String) {
                this.getView().showSuccessNotification(ResManager.loadKDString("导入成功，请刷新数据。",
                        "ASSShortageDetailRptPlugin_12", "mmc-mrp-report"));
            }
        }
    }

    @Override
    public void preProcessExportData(List<AbstractReportColumn> exportColumns, DynamicObjectCollection data, NumberFormatProvider numberFormatProvider) {
        super.preProcessExportData(exportColumns, data, numberFormatProvider);
        ReportList reportList = getView().getControl("reportlistap");
        // Export keeps only rows whose fseq is among the selected row numbers; with no selection
        // or no data every row is exported. Select-all is not expanded here, so only the entry
        // state's selected rows count.
        int[] selectedRowArr = reportList.getEntryState().getSelectedRows();
        Set<Integer> selectedRowSet = new HashSet<>(selectedRowArr.length);
        for (int rowIndex : selectedRowArr) {
            selectedRowSet.add(rowIndex);
        }
        if (!data.isEmpty() && !selectedRowSet.isEmpty()) {
            Iterator<DynamicObject> iterator = data.iterator();
            while (iterator.hasNext()) {
                DynamicObject row = iterator.next();
                // fseq is cast straight to int, so every exported row must carry an integer fseq.
                int seq = (int) row.get("fseq");
                if (!selectedRowSet.contains(seq)) {
                    iterator.remove();
                }
            }
        }
    }


    /**
     * 查询后根据运算号是否为最新运算号设置执行按钮区是否可用，
     * 并重置总条数的显示。
     */
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        // No run number disables satisfy, import, confirm and unconfirm; otherwise they are
        // enabled only when isLastCalcNo holds for the run's number.
        FilterInfo filterInfo = queryParam.getFilter();
        DynamicObject assLogFilter = filterInfo.getDynamicObject("asslogfilter");
        if (assLogFilter == null) {
            this.setOpBarEnable(false);
        } else {
            String calcNo = assLogFilter.getString("number");
            this.setOpBarEnable(isLastCalcNo(calcNo));
        }
        // The count area becomes visible and the total is hidden again, so an earlier count never
        // stands for a new query.
        this.getView().setVisible(true, KEY_COUNT_AP);
        getView().setVisible(false, KEY_AMOUNT_LAB);
        getView().setVisible(true, KEY_CALC_AMOUNT_LAB);
    }

    /**
     * 设置执行区可用
     *
     * @param enable
     */
    private void setOpBarEnable(Boolean enable) {
        this.getView().setEnable(enable, OP_SATISFY, OP_IMPORT, OP_CONFIRM, OP_UN_CONFIRM);
    }

    /**
     * Looks up the plangram of the given ASS run with calculatestatus A. It then keeps the runtype
     * and status filters, swaps the number filter for that plan, takes the newest run by startdate
     * and compares its number case-insensitively. If plan 7 has runs R1 and R2, both with status A
     * and R2 started later, R1 gives false and R2 gives true; a number that is unknown or not in
     * status A gives false.
     */
    static boolean isLastCalcNo(String calcNo) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("number", "=", calcNo));
        filters.add(new QFilter("runtype", "=", "ASS"));
        filters.add(new QFilter("calculatestatus", "=", "A"));
        final DynamicObject log = QueryServiceHelper.queryOne("mrp_assmaterial_log",
                "plangram", filters.toArray(new QFilter[0]));
        if (log == null) {
            return false;
        }
        long planId = log.getLong("plangram");
        // Index 0 holds the number filter, so replacing it keeps the other two conditions for the
        // second query.
        filters.set(0, new QFilter("plangram", "=", planId));
        DynamicObjectCollection logList = QueryServiceHelper.query("mrp_assmaterial_log",
                "number", filters.toArray(new QFilter[0]), "startdate desc", 1);
        if (logList.isEmpty()) {
            return false;
        }
        String lastCalcNo = logList.get(0).getString("number");
        return kd.bos.dataentity.utils.StringUtils.equalsIgnoreCase(lastCalcNo, calcNo);
    }

}
