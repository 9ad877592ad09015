/*
 * Builds the material supply assessment report page: it fills the default filter values, checks
 * them, highlights shortage cells and fills a statistics card panel after each query. When the
 * page is opened from a parent page, setDefaultRunLog copies that page's scheme, calculation log,
 * outlook and date selections. It then queues an async client callback whose handler starts the
 * filter search. Otherwise the newest finished assessment log is preselected and no search is
 * started. After a query, sendStatisticData runs its own query over the same filters and reduces
 * every row to shortage flags per product+org and material+org. Those flags become the two cards.
 */
package kd.mmc.mrp.report.ass;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.utils.ASSSparseCompactJsonUtils;
import kd.mpscmm.common.planscheme.model.PlanPeriod;
import kd.mpscmm.msplan.business.planscheme.PlanPeriodHelper;
import kd.mpscmm.msplan.mservice.service.mrp.ExecuteStatus;

/**
 * @description mrp_mpssupplyass-物料供应评估分析结果
 */
public class MPSSupplyAssRptPlugin extends AbstractReportFormPlugin {

    // 计划字段
    private static final String F_OUTLOOK = "f_outlook";
    private static final String F_PLANDATE = "f_plandate";

    // 运算记录
    private static final String F_RUNLOG = "f_runlog";

    // 需求组织
    private static final String F_REQUIREORG = "f_requireorg";
    private static final String F_SHOWDATA = "f_showdata";

    // 计算完成状态 A=正常结束
    private static final String CALCULATE_STATUS_FINISH = "A";

    // 统计卡片面板和控件标识
    private static final String STATISTIC_INFO_PANEL = "statisticinfoap";
    /**
     * Key of the custom control that receives the card JSON in sendCardGroupData; the panel
     * holding it stays hidden from page creation until afterQuery shows it.
     */
    private static final String STATISTIC_CARD_CONTROL = "mpsassstatistic";

    // 卡片标识
    private static final String CARD_ID_MPS_KITTING = "mpskittingcard";
    private static final String CARD_ID_MAT_SATISFY = "matsatisfycard";

    // 日期字段前缀
    private static final String DATE_COLUMN_PREFIX = "period_";

    // 异步自动查询回调标识
    private static final String CALLBACK_AUTO_SEARCH = "autoSearchCallback";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 初始隐藏统计卡片面板
        this.getView().setVisible(false, STATISTIC_INFO_PANEL);
        // 设置默认查询条件，前置页面的选择不完整时将提示信息写入客户端本地缓存
        StringBuilder sb = new StringBuilder();
        // Return contract of setDefaultRunLog: negative means a parent-page selection was
        // incomplete and sb holds one message; positive means all defaults were set; zero means
        // the latest finished log was used and no search should start.
        int result = this.setDefaultRunLog(sb);
        if (result < 0) {
            IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            // The message is only written to the client local storage under this key; no
            // notification is shown from this method.
            proxy.setClientLocalStorage("mps_drawer_result", sb.toString());
        } else if (result > 0) {
            // 默认条件已设置：通过addAction异步回调触发search
            this.addAsyncClientCallback(CALLBACK_AUTO_SEARCH, 0);
        }
    }

    /**
     * 通过addAction添加异步客户端回调
     * 
     * duration参数是延迟执行的毫秒数
     * 
     * @param name 回调名称
     * @param duration 延迟执行毫秒数
     */
    private void addAsyncClientCallback(String name, int duration) {
        // The name is what clientCallBack later matches on. Duration is a delay in milliseconds,
        // and afterCreateNewData passes 0.
        Map<String, Object> param = new HashMap<>();
        param.put("name", name);
        param.put("duration", duration);
        param.put("async", true);

        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.addAction("addClientCallBack", param);
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        // Only the auto-search callback is handled; if the filter control cannot be found the
        // callback does nothing and no query runs.
        super.clientCallBack(e);
        // 处理自动查询回调
        if (CALLBACK_AUTO_SEARCH.equals(e.getName())) {
            ReportFilter filter = this.getView().getControl("reportfilterap");
            if (filter != null) {
                // 触发search操作
                filter.search();
            }
        }
    }

    /**
     * Checks run in a fixed order: scheme, calculation log, outlook, date, the scheme's assessment
     * flag, the linked assessment log, its record, then its status. The first failure appends
     * exactly one message and returns -1. Missing custom params, a blank parent page id or an
     * unresolved parent view all fall back to loadDefaultRunLog.
     */
    private int setDefaultRunLog(StringBuilder sb) {
        // 默认参数选择上一个页面选定数据
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams == null) {
            return loadDefaultRunLog();
        }
        String parentpageid = (String) customParams.get("parentpageid");
        if (StringUtils.isBlank(parentpageid)) {
            return loadDefaultRunLog();
        }
        IFormView parentView = getParentView(parentpageid);
        if (parentView == null) {
            return loadDefaultRunLog();
        }
        // Each value is read from the parent page's own model fields, so the parent view must
        // still be open when this page is created.
        DynamicObject mpsScheme = (DynamicObject) parentView.getModel().getValue("mpsschemefilter");
        if (mpsScheme == null) {
            sb.append(ResManager.loadKDString("请先选择MPS计划方案。", "MPSSupplyAssRptPlugin_17", "mmc-mrp-report",
                            new Object[0]));
            return -1;
        }
        // 前置页面选定了mps运算序号字段，则当页面打开后默认查询选定物料运算序号的供应信息
        DynamicObject mpsCalcLog = (DynamicObject) parentView.getModel().getValue("mpscalclogfilter");
        if (mpsCalcLog == null) {
            sb.append(ResManager.loadKDString("请先选择MPS计划运算号。", "MPSSupplyAssRptPlugin_18", "mmc-mrp-report",
                            new Object[0]));
            return -1;
        } else {
            // 前置页面选定了计划展示期，则当页面打开后默认选定计划展示期
            if (parentView.getModel().getValue("outlookfilter") == null) {
                sb.append(ResManager.loadKDString("请先选择计划展示期。", "MPSSupplyAssRptPlugin_15", "mmc-mrp-report",
                                new Object[0]));
                return -1;
            }
            if (parentView.getModel().getValue("datefilter") == null) {
                sb.append(ResManager.loadKDString("请先选择计划日期。", "MPSSupplyAssRptPlugin_16", "mmc-mrp-report",
                                new Object[0]));
                return -1;
            }
            // The scheme's flag is checked only after outlook and date, so an incomplete selection
            // is reported before a missing assessment setup.
            if (!mpsScheme.getBoolean("issupply_assessment")) {
                sb.append(ResManager.loadKDString("MPS计划方案未设置物料供应评估，请先进行设置。", "MPSSupplyAssRptPlugin_13",
                                "mmc-mrp-report", new Object[0]));
                return -1;
            }
            // 默认加载当前报表使用的物料评估方案对应的运算记录
            DynamicObject supplyAsslog = mpsCalcLog.getDynamicObject("supply_asslog");
            if (supplyAsslog == null) {
                sb.append(ResManager.loadKDString("未找到物料评估方案对应的运算记录，请先点击物料供应评估重算。", "MPSSupplyAssRptPlugin_14",
                                "mmc-mrp-report", new Object[0]));
                return -1;
            }
            // 获取报表物料供应评估方案对应的运算记录ID
            long assLogId = supplyAsslog.getLong("id");
            // 查询物料评估运算记录的状态
            DynamicObject assLog = QueryServiceHelper.queryOne("mrp_assmaterial_log", "number,calculatestatus",
                            new QFilter[] {new QFilter("id", "=", assLogId)});
            if (assLog == null) {
                sb.append(ResManager.loadKDString("未找到物料评估方案对应的运算记录，请先点击物料供应评估重算。", "MPSSupplyAssRptPlugin_14",
                                "mmc-mrp-report", new Object[0]));
                return -1;
            }
            String calcStatus = assLog.getString("calculatestatus");
            // Any status other than A stops the defaults. The message shows the log number and a
            // readable status name; for example, a log in a running state produces the "not
            // finished yet" text with both values filled in.
            if (!CALCULATE_STATUS_FINISH.equals(calcStatus)) {
                // 状态非A（正常结束），显示状态信息并终止查询
                String statusName = getCalcStatusName(calcStatus);
                String logNumber = assLog.getString("number");
                sb.append(String.format(
                                ResManager.loadKDString("物料供应评估运算（%1$s）尚未正常结束（当前状态：%2$s），请稍后查看或重新运算。",
                                                "MPSSupplyAssRptPlugin_20", "mmc-mrp-report", new Object[0]),
                                logNumber, statusName));
                return -1;
            }
            // 默认选中
            this.getModel().setValue(F_RUNLOG, assLogId);
            DynamicObject outlookFilter = (DynamicObject) parentView.getModel().getValue("outlookfilter");
            Date datefilter = (Date) parentView.getModel().getValue("datefilter");
            this.getModel().setValue(F_OUTLOOK, outlookFilter.getPkValue());
            this.getModel().setValue(F_PLANDATE, datefilter);
            // 隐藏已默认设置的筛选字段
            this.getView().setVisible(false, F_RUNLOG);
            this.getView().setVisible(false, F_OUTLOOK);
            this.getView().setVisible(false, F_PLANDATE);
            // 抽屉模式隐藏筛选面板
            this.getView().setVisible(false, "reportfilterap");
            return 1;
        }
    }

    /**
     * 获取运算状态的显示名称
     * 
     * @param calcStatus 运算状态值
     * @return 运算状态显示名称
     */
    private String getCalcStatusName(String calcStatus) {
        // Linear search over ExecuteStatus for a matching value; an unmatched code is returned
        // unchanged, so unknown statuses still appear in the message.
        for (ExecuteStatus status : ExecuteStatus.values()) {
            if (status.getValue().equals(calcStatus)) {
                return status.getAlias();
            }
        }
        return calcStatus;
    }

    /**
     * 获取父页面
     */
    private IFormView getParentView(String parentpageid) {
        // A blank id short-circuits to null. Otherwise the platform looks up the page id, and
        // callers treat a null result as "no parent" and fall back.
        if (StringUtils.isBlank(parentpageid)) {
            return null;
        }
        return this.getView().getView(parentpageid);
    }

    private int loadDefaultRunLog() {
        // Only logs whose calculation status is A are candidates. Sorting by createtime descending
        // with a limit of 1 picks the newest one.
        QFilter statusFilter = new QFilter("calculatestatus", "=", CALCULATE_STATUS_FINISH);
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mrp_assmaterial_log", "id",
                        new QFilter[] {statusFilter}, "createtime desc", 1)) {
            if (ds.hasNext()) {
                Row row = ds.next();
                Object logId = row.get("id");
                // Nothing is set when no finished log exists. Outlook and plan date are never
                // filled here, so verifyQuery will still ask for them.
                if (logId != null) {
                    this.getModel().setValue(F_RUNLOG, logId);
                }
            }
        }
        // Always 0, so afterCreateNewData neither writes a message nor queues the automatic search
        // on this path.
        return 0;
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        // The panel becomes visible only after a successful query. The card data comes from a
        // separate query, not from the report rows.
        super.afterQuery(queryParam);
        // 查询完成后，显示统计卡片面板并发送卡片数据
        this.getView().setVisible(true, STATISTIC_INFO_PANEL);
        this.sendStatisticData(queryParam);
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // 校验必录项：运算记录、计划展示期、计划日期
        FilterInfo filter = queryParam.getFilter();
        DynamicObject runLogObj = filter.getDynamicObject(F_RUNLOG);
        if (runLogObj == null) {
            this.getView().showTipNotification(
                            ResManager.loadKDString("请先选择计划运算号。", "MPSSupplyAssRptPlugin_0", "mmc-mrp-report"));
            return false;
        }
        DynamicObject outlook = filter.getDynamicObject(F_OUTLOOK);
        if (outlook == null) {
            this.getView().showTipNotification(
                            ResManager.loadKDString("请先选择计划展示期。", "MPSSupplyAssRptPlugin_15", "mmc-mrp-report"));
            return false;
        }
        Date planDate = filter.getDate(F_PLANDATE);
        if (planDate == null) {
            this.getView().showTipNotification(
                            ResManager.loadKDString("请先选择计划日期。", "MPSSupplyAssRptPlugin_16", "mmc-mrp-report"));
            return false;
        }

        return super.verifyQuery(queryParam);
    }

    /**
     * 动态设置缺料规则
     */
    @Override
    public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {
        // Rules depend on the current query parameters. Before any query, or with outlook or date
        // empty, only the base rules remain.
        super.setCellStyleRules(cellStyleRules);

        // 从查询参数获取展示期和计划日期
        ReportQueryParam queryParam = this.getQueryParam();
        if (queryParam == null) {
            return;
        }

        FilterInfo filter = queryParam.getFilter();
        if (filter == null) {
            return;
        }

        DynamicObject outlook = filter.getDynamicObject(F_OUTLOOK);
        Date planDate = filter.getDate(F_PLANDATE);
        if (outlook == null || planDate == null) {
            return;
        }

        // 调用公共方法构建计划时段列表
        Map<String, Object> result = PlanPeriodHelper.buildPlanPeriods(outlook.getPkValue(), planDate);
        if (result == null || !Boolean.TRUE.equals(result.get("success"))) {
            return;
        }

        @SuppressWarnings("unchecked")
        List<PlanPeriod> ps = (List<PlanPeriod>) result.get("planPeriods");
        if (ps == null || ps.isEmpty()) {
            return;
        }

        // Period columns are numbered from 1, e.g. 3 periods give period_1, period_2 and period_3.
        // Each rule colours a cell only when its value is negative and the row type is "C".
        int periodCount = ps.size();
        // 动态添加日期字段的缺料规则
        for (int i = 1; i <= periodCount; i++) {
            String fieldKey = DATE_COLUMN_PREFIX + i;
            CellStyleRule rule = new CellStyleRule();
            rule.setFieldKey(fieldKey);
            rule.setBackgroundColor("#FCD5D4");
            rule.setDegree(100);
            rule.setCondition(fieldKey + " < 0 and type = \"C\"");
            cellStyleRules.add(rule);
        }

        // 合计列的缺料规则
        CellStyleRule totalRule = new CellStyleRule();
        totalRule.setFieldKey("total");
        totalRule.setBackgroundColor("#FCD5D4");
        totalRule.setDegree(100);
        totalRule.setCondition("total < 0 and type = \"C\"");
        cellStyleRules.add(totalRule);
    }

    /**
     * 发送统计数据到卡片控件
     * 
     * @param queryParam 查询参数
     */
    private void sendStatisticData(ReportQueryParam queryParam) {
        // Without a run log the method returns early and the cards keep whatever data they last
        // received.
        FilterInfo filter = queryParam.getFilter();
        DynamicObject runlogFilter = filter.getDynamicObject(F_RUNLOG);
        if (runlogFilter == null) {
            return;
        }
        // This field holds the compressed per-period data of each entry row; it is decoded per row
        // with ASSSparseCompactJsonUtils.decompress.
        String dataFieldTag = "entryentity.dailydata_tag";

        // 构建过滤条件
        List<QFilter> filterList = new ArrayList<>(8);
        // The run log filter is always applied. Organization, product, material and attribute are
        // added only when set, mirroring the report filters.
        filterList.add(new QFilter("runlog", "=", runlogFilter.getPkValue()));

        // 需求组织过滤
        DynamicObject reqorgObj = filter.getDynamicObject(F_REQUIREORG);
        if (reqorgObj != null) {
            filterList.add(new QFilter("entryentity.requireorg", "=", reqorgObj.getPkValue()));
        }

        // 成品物料过滤
        DynamicObjectCollection productCol = filter.getDynamicObjectCollection("f_product");
        if (productCol != null && !productCol.isEmpty()) {
            Set<Object> ids = new HashSet<>(16);
            for (DynamicObject obj : productCol) {
                ids.add(obj.getPkValue());
            }
            filterList.add(new QFilter("entryentity.product", "in", ids));
        }

        // 子项物料过滤
        DynamicObjectCollection materialCol = filter.getDynamicObjectCollection("f_material");
        if (materialCol != null && !materialCol.isEmpty()) {
            Set<Object> ids = new HashSet<>(16);
            for (DynamicObject obj : materialCol) {
                ids.add(obj.getPkValue());
            }
            filterList.add(new QFilter("entryentity.material", "in", ids));
        }

        // 物料属性过滤
        String materialattrVal = filter.getString("f_materialattr");
        if (materialattrVal != null && !materialattrVal.isEmpty()) {
            // The attribute filter arrives as one comma-separated string and is split into an "in"
            // list; e.g. "x,y" becomes the values x and y.
            List<String> attrList = Arrays.asList(materialattrVal.split(","));
            filterList.add(new QFilter("entryentity.materialattr", "in", attrList));
        }

        // 查询所有数据
        String selectFields = "entryentity.product product, entryentity.prequireorg prequireorg, "
                + "entryentity.material material, entryentity.requireorg requireorg, " + dataFieldTag + " datatag";

        // 使用Map按唯一键去重，避免重复统计
        Map<String, Boolean> productShortageMap = new HashMap<>(64); // key: product#prequireorg, value: hasShortage
        Map<String, Boolean> materialOrgShortageMap = new HashMap<>(128); // key: material#requireorg, value:
                                                                          // hasShortage

        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mrp_mpssupplyass", selectFields,
                        filterList.toArray(new QFilter[0]), null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Object product = row.get("product");
                Object prequireorg = row.get("prequireorg");
                Object material = row.get("material");
                Object requireorg = row.get("requireorg");
                String dataTag = row.getString("datatag");

                boolean isShort;
                try {
                    // A row counts as short when any decoded period has a shortage below zero.
                    // Null shortages are ignored, and an empty period map yields false.
                    Map<Integer, ASSSparseCompactJsonUtils.PeriodData> dailyDataMap =
                                    ASSSparseCompactJsonUtils.decompress(dataTag, false);
                    isShort =
                                    dailyDataMap.values()
                                                    .stream()
                                                    .anyMatch(pd -> pd.getShortage() != null
                                                                    && pd.getShortage().compareTo(BigDecimal.ZERO) < 0);
                } catch (Exception e) {
                    // 解析异常时提示并终止统计
                    this.getView()
                                    .showTipNotification(ResManager.loadKDString("卡片统计数据解压异常，建议重新运算。",
                                                    "MPSSupplyAssRptPlugin_11", "mmc-mrp-report"));
                    // One undecodable row aborts the whole statistic after the tip, so the cards
                    // are not updated with partial counts.
                    return;
                }

                // 物料+需求组织维度统计：有短缺则标记为短缺
                String materialOrgKey = material + "#" + requireorg;
                if (!materialOrgShortageMap.containsKey(materialOrgKey)) {
                    materialOrgShortageMap.put(materialOrgKey, isShort);
                } else if (isShort) {
                    // 已存在且当前有短缺，更新为短缺状态
                    materialOrgShortageMap.put(materialOrgKey, true);
                }

                // 成品+需求组织维度统计：有短缺则标记为短缺
                String productKey = product + "#" + prequireorg;
                if (!productShortageMap.containsKey(productKey)) {
                    productShortageMap.put(productKey, isShort);
                } else if (isShort) {
                    // 已存在且当前有短缺，更新为短缺状态
                    productShortageMap.put(productKey, true);
                }
            }
        }

        // 统计MPS件齐套：遍历productShortageMap，无短缺的为齐套
        int mpsTotal = productShortageMap.size();
        int mpsKitting = 0;
        for (Boolean shortage : productShortageMap.values()) {
            if (!shortage) {
                mpsKitting++;
            }
        }

        // 统计物料满足率：遍历materialOrgShortageMap，无短缺的为满足
        int matTotal = materialOrgShortageMap.size();
        int matSatisfy = 0;
        for (Boolean shortage : materialOrgShortageMap.values()) {
            if (!shortage) {
                matSatisfy++;
            }
        }

        // 卡片文案
        String mpsTitle = ResManager.loadKDString("MPS件齐套率", "MPSSupplyAssRptPlugin_2", "mmc-mrp-report");
        String matTitle = ResManager.loadKDString("物料满足率", "MPSSupplyAssRptPlugin_7", "mmc-mrp-report");
        String kittingLabel = ResManager.loadKDString("齐套", "MPSSupplyAssRptPlugin_4", "mmc-mrp-report");
        String shortageLabel = ResManager.loadKDString("短缺", "MPSSupplyAssRptPlugin_5", "mmc-mrp-report");
        String satisfyLabel = ResManager.loadKDString("满足", "MPSSupplyAssRptPlugin_9", "mmc-mrp-report");
        String notSatisfyLabel = ResManager.loadKDString("不满足", "MPSSupplyAssRptPlugin_10", "mmc-mrp-report");
        String mpsAlertPattern = ResManager.loadKDString("%s个MPS件短缺", "MPSSupplyAssRptPlugin_6", "mmc-mrp-report");
        String matAlertPattern = ResManager.loadKDString("%s个物料不满足", "MPSSupplyAssRptPlugin_12",
                        "mmc-mrp-report");
        String totalMpsPattern = ResManager.loadKDString("共%s个MPS件", "MPSSupplyAssRptPlugin_3", "mmc-mrp-report");
        String totalMatPattern = ResManager.loadKDString("共%s个子项物料", "MPSSupplyAssRptPlugin_8", "mmc-mrp-report");

        // 计算百分比
        int mpsPercent = mpsTotal > 0 ? (mpsKitting * 100) / mpsTotal : 0;
        int matPercent = matTotal > 0 ? (matSatisfy * 100) / matTotal : 0;

        // For example, 3 products at 66% give the formatted total text followed by " | 66%".
        String mpsTotalText = String.format(totalMpsPattern, mpsTotal) + " | " + mpsPercent + "%";
        String matTotalText = String.format(totalMatPattern, matTotal) + " | " + matPercent + "%";

        // 构建卡片数据JSON
        JSONArray cards = new JSONArray();

        // 卡片1：物料供应评估-MPS件齐套
        JSONObject card1 = this.buildSingleCardJson(CARD_ID_MPS_KITTING, mpsTitle, mpsTotal, mpsTotal - mpsKitting,
                        kittingLabel, shortageLabel, mpsTotalText, mpsAlertPattern);
        cards.add(card1);

        // 卡片2：物料供应评估-物料满足率
        JSONObject card2 = this.buildSingleCardJson(CARD_ID_MAT_SATISFY, matTitle, matTotal, matTotal - matSatisfy,
                        satisfyLabel, notSatisfyLabel, matTotalText, matAlertPattern);
        cards.add(card2);

        // 发送数据到卡片控件
        this.sendCardGroupData(cards);
    }

    /**
     * 构建单个卡片的JSON数据
     * 
     * @param cardId 卡片ID（MPS件齐套-mpskittingcard/物料满足率-matsatisfycard）
     * @param title 卡片标题
     * @param total 总数
     * @param shortage 短缺数
     * @param satisfyLabel 满足标签（齐套/满足）
     * @param notSatisfyLabel 不满足标签（短缺/不满足）
     * @param totalText 总数文本
     * @param alertPattern 警告消息格式
     * @return 卡片JSON对象
     */
    private JSONObject buildSingleCardJson(String cardId, String title, int total, int shortage, String satisfyLabel,
                    String notSatisfyLabel, String totalText, String alertPattern) {

        // Card shape: id, title and total text, plus two segments whose values add up to the
        // total. An alert object appears only when the shortage count is above zero.
        JSONObject card = new JSONObject();
        card.put("id", cardId);
        card.put("title", title);
        card.put("totalText", totalText);

        // 构建分段数据
        JSONArray segments = new JSONArray();

        // Segment 1: 满足/齐套
        JSONObject seg1 = new JSONObject();
        // The first segment is derived as total minus shortage, so the caller only supplies the
        // shortage count.
        seg1.put("value", total - shortage);
        seg1.put("color", "#1890FF");
        seg1.put("label", satisfyLabel);
        segments.add(seg1);

        // Segment 2: 不满足/短缺
        JSONObject seg2 = new JSONObject();
        seg2.put("value", shortage);
        seg2.put("color", "#FF4D4F");
        seg2.put("label", notSatisfyLabel);
        segments.add(seg2);

        card.put("segments", segments);

        // 设置卡片宽度比例45%
        card.put("width", "45%");

        // 设置是否默认选中
        card.put("selected", false);

        // 如果有短缺，添加警告
        if (shortage > 0) {
            JSONObject alert = new JSONObject();
            // The alert pattern receives the shortage count, e.g. 1 fills the "%s" placeholder
            // with 1.
            alert.put("message", String.format(alertPattern, shortage));
            card.put("alert", alert);
        }

        return card;
    }

    /**
     * 发送卡片分组数据到前端
     * 
     * @param cards 卡片数组
     */
    private void sendCardGroupData(JSONArray cards) {
        // The cards are shown horizontally, cannot be clicked and allow no multiple selection. A
        // new randomId is generated on every call, so consecutive pushes always differ.
        JSONObject data = new JSONObject();
        data.put("clickable", false);
        data.put("multiple", false);
        data.put("direction", "horizontal");
        data.put("randomId", ID.genStringId());
        data.put("cards", cards);

        // 获取控件并设置数据
        CustomControl control = this.getControl(STATISTIC_CARD_CONTROL);
        // The control is used without a null check, so the card control key must exist on the
        // form.
        control.setData(data);
    }

    @Override
    public void setMergeColums(List<String> columns) {
        super.setMergeColums(columns);
        // Adds the product, organization, material and attribute columns to the list of columns
        // whose cells are merged.
        columns.add("product");
        columns.add("productname");
        columns.add("prequireorg");
        columns.add("prequireorgname");
        columns.add("requireorg");
        columns.add("requireorgname");
        columns.add("material");
        columns.add("materialname");
        columns.add("materialattr");
    }

    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        super.packageData(packageDataEvent);
        // For the organization, material and attribute columns, rows of type "A" add the field to
        // the no-merge keys. Product columns stay mergeable for every row type.
        ReportColumn c = (ReportColumn) packageDataEvent.getSource();
        String fieldKey = c.getFieldKey();
        // 行类型为A时，以下字段不合并
        Object typeVal = packageDataEvent.getRowData().get("type");
        if ("requireorg".equals(fieldKey) || "requireorgname".equals(fieldKey) || "material".equals(fieldKey)
                        || "materialname".equals(fieldKey) || "materialattr".equals(fieldKey)) {
            if ("A".equals(typeVal)) {
                packageDataEvent.getNoMergeKey().add(fieldKey);
            }
        }
    }
}
