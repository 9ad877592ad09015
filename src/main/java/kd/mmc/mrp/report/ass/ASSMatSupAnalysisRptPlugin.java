/*
 * Drives a supply-demand analysis report form. On a new form it defaults the requiring org and the
 * newest run log with calculatestatus "A", sets weekly periods and shortage display, and fills the
 * start and end period combos with codes such as "W1".."W105". Before each query it checks the run
 * log and the period range, and passes any selected material-attribute card as a custom param.
 * After a query not triggered by a card click, it counts shortages from the compact per-period
 * data and pushes JSON to a ring control and a two-card control. The page cache key selectedCardId
 * links the card click, beforeQuery and afterQuery.
 */
package kd.mmc.mrp.report.ass;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.common.enums.MaterialAttrEnum;
import kd.mmc.mrp.utils.ASSSparseCompactJsonUtils;

/**
 * <p>供需分析报表插件</p>
 */
public class ASSMatSupAnalysisRptPlugin extends AbstractReportFormPlugin {

    /**
     * Field keys of the report filter panel; the period combos hold codes like "W12", a type
     * letter followed by a sequence number.
     */
    private static final String F_RUNLOG = "f_runlog";
    private static final String F_REQUIREORG = "f_requireorg";
    private static final String F_PERIODTYPE = "f_periodtype";
    private static final String F_PERIODSTART = "f_periodstart";
    private static final String F_PERIODEND = "f_periodend";
    private static final String F_SHOWDATA = "f_showdata";
    /**
     * Default value written to F_SHOWDATA when a new form is created.
     */
    private static final String SHOW_DATA_SHORTAGE = "A";
    /**
     * Period result columns are named this prefix plus the sequence, e.g. "period_5", and the
     * style rules build the same names.
     */
    private static final String DATE_COLUMN_PREFIX = "period_";

    /**
     * Number of codes offered in the period combos for each period type: D1..D365, W1..W105,
     * M1..M24.
     */
    private static final int MAX_DAY_SEQ = 365;
    private static final int MAX_WEEK_SEQ = 105;
    private static final int MAX_MONTH_SEQ = 24;
    /**
     * End code preselected after the combos are rebuilt, and used by setCellStyleRules when no end
     * is set: D182, W52, M12.
     */
    private static final int DEFAULT_DAY_END = 182;
    private static final int DEFAULT_WEEK_END = 52;
    private static final int DEFAULT_MONTH_END = 12;

    /**
     * The statistics panel stays hidden until the first query completes.
     */
    private static final String STATISTIC_INFO_PANEL = "statisticinfoap";
    private static final String TOTAL_STATISTIC_CONTROL = "totalstatistic";
    private static final String MATATTR_STATISTIC_CONTROL = "matattrstatistic";
    /**
     * Card ids sent to the card control; they come back in selectedIds and are mapped to material
     * attribute values.
     */
    private static final String CARD_ID_PUR = "purstatistic";
    private static final String CARD_ID_COLL = "collstatistic";
    /**
     * Page cache key holding the clicked card id between the click event and the search it
     * triggers.
     */
    private static final String CARD_SELECTED_KEY = "selectedCardId";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // An org id of 0 means there is no current org, so the requiring org is left empty.
        long orgId = RequestContext.get().getOrgId();
        if (orgId != 0L) {
            this.getModel().setValue(F_REQUIREORG, orgId);
        }
        setDefaultRunLog();
        // buildPeriodComboItems must run after this so the combos hold W codes and the defaults
        // become W1 and W52.
        this.getModel().setValue(F_PERIODTYPE, "W");
        this.getModel().setValue(F_SHOWDATA, SHOW_DATA_SHORTAGE);
        buildPeriodComboItems("W");
        // afterQuery makes the panel visible again.
        this.getView().setVisible(false, STATISTIC_INFO_PANEL);
    }

    /**
     * Fetches at most one mrp_assmaterial_log id with calculatestatus "A", ordered by createtime
     * descending, so the newest one. If none exists, the run log stays empty and verifyQuery
     * blocks the query.
     */
    private void setDefaultRunLog() {
        QFilter statusFilter = new QFilter("calculatestatus", "=", "A");
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "mrp_assmaterial_log", "id", new QFilter[]{statusFilter},
                "createtime desc", 1)) {
            if (ds.hasNext()) {
                Row row = ds.next();
                Object logId = row.get("id");
                if (logId != null) {
                    this.getModel().setValue(F_RUNLOG, logId);
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        if (F_PERIODTYPE.equals(propName)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            String periodType = newValue == null ? "W" : newValue.toString();
            buildPeriodComboItems(periodType);
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        if (filter.getDynamicObject(F_RUNLOG) == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择计划运算号。",
                    "ASSMatSupAnalysisRptPlugin_0", "mmc-mrp-report", new Object[0]));
            return false;
        }
        String periodStart = filter.getString(F_PERIODSTART);
        String periodEnd = filter.getString(F_PERIODEND);
        // parsePeriodSeq returns -1 for a missing or malformed code, so the range is only compared
        // when both codes parse.
        int startSeq = parsePeriodSeq(periodStart);
        int endSeq = parsePeriodSeq(periodEnd);
        // The start must be strictly before the end: W10 to W10 and W10 to W5 are both rejected.
        if (startSeq > 0 && endSeq > 0 && startSeq >= endSeq) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "开始周期必须小于结束周期，请修正周期范围。",
                    "ASSMatSupAnalysisRptPlugin_1", "mmc-mrp-report", new Object[0]));
            return false;
        }
        return super.verifyQuery(queryParam);
    }

    @Override
    public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {
        super.setCellStyleRules(cellStyleRules);
        ReportQueryParam queryParam = this.getQueryParam();
        if (queryParam == null) {
            return;
        }
        FilterInfo filter = queryParam.getFilter();
        if (filter == null) {
            return;
        }
        String periodType = filter.getString(F_PERIODTYPE);
        if (periodType == null || periodType.isEmpty()) {
            periodType = "W";
        }
        int startSeq = parsePeriodSeq(filter.getString(F_PERIODSTART));
        int endSeq = parsePeriodSeq(filter.getString(F_PERIODEND));
        if (startSeq <= 0) {
            startSeq = 1;
        }
        if (endSeq <= 0) {
            endSeq = getDefaultEndSeq(periodType);
        }
        for (int seq = startSeq; seq <= endSeq; seq++) {
            String fieldKey = DATE_COLUMN_PREFIX + seq;
            CellStyleRule rule = new CellStyleRule();
            rule.setFieldKey(fieldKey);
            rule.setBackgroundColor("#FCD5D4");
            rule.setDegree(100);
            // A cell is shaded only when its own value is negative and the row's type column is
            // "C".
            rule.setCondition(fieldKey + " < 0 and type = \"C\"");
            cellStyleRules.add(rule);
        }
        CellStyleRule totalRule = new CellStyleRule();
        totalRule.setFieldKey("total");
        totalRule.setBackgroundColor("#FCD5D4");
        totalRule.setDegree(100);
        totalRule.setCondition("total < 0 and type = \"C\"");
        cellStyleRules.add(totalRule);
    }

    @Override
    public void setMergeColums(List<String> columns) {
        super.setMergeColums(columns);
        columns.add("material");
        columns.add("materialname");
        columns.add("configuredcode");
        columns.add("auxproperty");
        columns.add("materialattr");
    }

    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        super.packageData(packageDataEvent);
        ReportColumn c = (ReportColumn) packageDataEvent.getSource();
        String fieldKey = c.getFieldKey();
        if ("material".equals(fieldKey) || "materialname".equals(fieldKey)
                || "configuredcode".equals(fieldKey) || "auxproperty".equals(fieldKey)
                || "materialattr".equals(fieldKey)) {
            Object typeVal = packageDataEvent.getRowData().get("type");
            if ("A".equals(typeVal)) {
                packageDataEvent.getNoMergeKey().add(fieldKey);
            }
        }
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        String selectedCardId = this.getPageCache().get(CARD_SELECTED_KEY);
        if (StringUtils.isNotBlank(selectedCardId)) {
            String materialAttrValue = mapCardIdToMaterialAttr(selectedCardId);
            if (StringUtils.isNotBlank(materialAttrValue)) {
                queryParam.getCustomParam().put("cardMaterialAttr", materialAttrValue);
            }
        } else {
            queryParam.getCustomParam().remove("cardMaterialAttr");
        }
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        this.getView().setVisible(true, STATISTIC_INFO_PANEL);
        String selectedCardId = this.getPageCache().get(CARD_SELECTED_KEY);
        if (selectedCardId != null) {
            this.getPageCache().remove(CARD_SELECTED_KEY);
        } else {
            sendStatisticData(queryParam);
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        if (MATATTR_STATISTIC_CONTROL.equals(e.getKey())
                && "onCardSelectChange".equals(e.getEventName())) {
            handleCardSelectChange(e.getEventArgs());
        }
    }

    /**
     * Counts materials in mrp_matsupanalysis for the chosen run log, narrowed by the optional org,
     * material, configured code and material-attribute filters. Each row counts as one material.
     * cardMaterialAttr is not applied here, so the counts always cover both attributes.
     */
    private void sendStatisticData(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        DynamicObject runlogFilter = filter.getDynamicObject(F_RUNLOG);
        if (runlogFilter == null) {
            return;
        }
        String periodType = filter.getString(F_PERIODTYPE);
        if (periodType == null || periodType.isEmpty()) {
            periodType = "W";
        }
        String dataFieldTag;
        boolean hasEndDate;
        // Picks the compact data column for the period type. Only the daily data is decoded with
        // hasEndDate false.
        if ("D".equals(periodType)) {
            dataFieldTag = "entryentity.dailydata_tag";
            hasEndDate = false;
        } else if ("M".equals(periodType)) {
            dataFieldTag = "entryentity.monthlydata_tag";
            hasEndDate = true;
        } else {
            dataFieldTag = "entryentity.weeklydata_tag";
            hasEndDate = true;
        }
        int startSeq = parsePeriodSeq(filter.getString(F_PERIODSTART));
        int endSeq = parsePeriodSeq(filter.getString(F_PERIODEND));
        // Unlike verifyQuery, a missing or unparsable code stops the statistics here with a tip
        // instead of falling back to defaults.
        if (startSeq <= 0 || endSeq <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "周期范围解析异常，请检查开始周期和结束周期设置。",
                    "ASSMatSupAnalysisRptPlugin_10", "mmc-mrp-report", new Object[0]));
            return;
        }
        List<QFilter> filterList = new ArrayList<>(8);
        filterList.add(new QFilter("runlog", "=", runlogFilter.getPkValue()));
        DynamicObject reqorgObj = filter.getDynamicObject(F_REQUIREORG);
        if (reqorgObj != null) {
            filterList.add(new QFilter("entryentity.reqorg", "=", reqorgObj.getPkValue()));
        }
        DynamicObjectCollection materialCol = filter.getDynamicObjectCollection("f_material");
        if (materialCol != null && !materialCol.isEmpty()) {
            Set<Object> ids = new HashSet<>(16);
            for (DynamicObject obj : materialCol) {
                ids.add(obj.getPkValue());
            }
            filterList.add(new QFilter("entryentity.material", "in", ids));
        }
        DynamicObjectCollection configCol = filter.getDynamicObjectCollection("f_configuredcode");
        if (configCol != null && !configCol.isEmpty()) {
            Set<Object> ids = new HashSet<>(16);
            for (DynamicObject obj : configCol) {
                ids.add(obj.getPkValue());
            }
            filterList.add(new QFilter("entryentity.configuredcode", "in", ids));
        }
        String materialattrFilter = filter.getString("f_materialattr");
        if (materialattrFilter != null && !materialattrFilter.isEmpty()) {
            filterList.add(new QFilter("entryentity.materialattr", "=", materialattrFilter));
        }
        String selectFields = "entryentity.materialattr materialattr, " + dataFieldTag + " datatag";
        int totalCount = 0;
        int totalShortage = 0;
        int purTotal = 0;
        int purShortage = 0;
        int collTotal = 0;
        int collShortage = 0;
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "mrp_matsupanalysis", selectFields,
                filterList.toArray(new QFilter[0]), null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                String attr = row.getString("materialattr");
                String dataTag = row.getString("datatag");
                boolean isShort;
                try {
                    // One row that cannot be decoded aborts the whole count, and neither
                    // statistics control is updated.
                    isShort = checkShortageInRange(dataTag, hasEndDate, startSeq, endSeq);
                } catch (Exception e) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "卡片统计数据解压异常，建议重新运算。",
                            "ASSMatSupAnalysisRptPlugin_11", "mmc-mrp-report", new Object[0]));
                    return;
                }
                // Every row adds to the ring total. Only purchased and collaborative parts add to
                // the card totals, so other attributes appear in the ring only.
                totalCount++;
                if (isShort) {
                    totalShortage++;
                }
                if (MaterialAttrEnum.PURCHASEDPART.getValue().equals(attr)) {
                    purTotal++;
                    if (isShort) {
                        purShortage++;
                    }
                } else if (MaterialAttrEnum.COLLABORATIVEPART.getValue().equals(attr)) {
                    collTotal++;
                    if (isShort) {
                        collShortage++;
                    }
                }
            }
        }
        sendRingStatisticData(totalCount, totalShortage);
        sendMaterialAttrCardGroupData(purTotal, purShortage, collTotal, collShortage);
    }

    /**
     * A row is short when any period in the map returned for [startSeq, endSeq] has a negative
     * shortage. Null shortages are skipped, and an empty tag counts as not short.
     */
    private boolean checkShortageInRange(String dataTag, boolean hasEndDate,
                                         int startSeq, int endSeq) {
        if (dataTag == null || dataTag.isEmpty()) {
            return false;
        }
        Map<Integer, ASSSparseCompactJsonUtils.PeriodData> periodDataMap =
                ASSSparseCompactJsonUtils.getDataRange(dataTag, hasEndDate, startSeq, endSeq);
        for (Map.Entry<Integer, ASSSparseCompactJsonUtils.PeriodData> entry
                : periodDataMap.entrySet()) {
            ASSSparseCompactJsonUtils.PeriodData pd = entry.getValue();
            if (pd.getShortage() != null
                    && pd.getShortage().compareTo(BigDecimal.ZERO) < 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the ring chart JSON with two slices: shortage, and satisfied as total minus shortage.
     * For 40 materials with 6 short, the title is formatted with 40, the slices are 6 and 34, and
     * the centre shows 6.
     */
    private void sendRingStatisticData(int totalCount, int shortageCount) {
        String shortageLabel = ResManager.loadKDString("短缺", "ASSMatSupAnalysisRptPlugin_4",
                "mmc-mrp-report", new Object[0]);
        String satisfyLabel = ResManager.loadKDString("满足", "ASSMatSupAnalysisRptPlugin_5",
                "mmc-mrp-report", new Object[0]);
        JSONObject data = new JSONObject();
        data.put("title", String.format(ResManager.loadKDString("共%s种物料",
                        "ASSMatSupAnalysisRptPlugin_2", "mmc-mrp-report", new Object[0]), totalCount));
        data.put("titlePosition", "left");
        JSONArray dataArray = new JSONArray();
        JSONObject item1 = new JSONObject();
        item1.put("label", shortageLabel);
        item1.put("value", shortageCount);
        item1.put("color", "#FF4D4F");
        dataArray.add(item1);
        JSONObject item2 = new JSONObject();
        item2.put("label", satisfyLabel);
        item2.put("value", totalCount - shortageCount);
        item2.put("color", "#52C41A");
        dataArray.add(item2);
        data.put("data", dataArray);
        data.put("centerValue", shortageCount);
        data.put("centerLabel", shortageLabel);
        data.put("legendPosition", "right");
        CustomControl control = this.getControl(TOTAL_STATISTIC_CONTROL);
        control.setData(data);
    }

    /**
     * Builds a clickable, single-select, horizontal card group: the purchased-part card, then the
     * collaborative-part card. randomId is a newly generated id on every call.
     */
    private void sendMaterialAttrCardGroupData(int purTotal, int purShortage,
                                                int collTotal, int collShortage) {
        String satisfyLabel = ResManager.loadKDString("满足", "ASSMatSupAnalysisRptPlugin_5",
                "mmc-mrp-report", new Object[0]);
        String notSatisfyLabel = ResManager.loadKDString("不满足",
                "ASSMatSupAnalysisRptPlugin_8", "mmc-mrp-report", new Object[0]);
        String purTitle = ResManager.loadKDString("外购件", "ASSMatSupAnalysisRptPlugin_6",
                "mmc-mrp-report", new Object[0]);
        String collTitle = ResManager.loadKDString("内协件", "ASSMatSupAnalysisRptPlugin_7",
                "mmc-mrp-report", new Object[0]);
        String totalTextPattern = ResManager.loadKDString("共%s种物料",
                "ASSMatSupAnalysisRptPlugin_2", "mmc-mrp-report", new Object[0]);
        // The positional pattern receives the shortage count, the card title and the not-satisfied
        // label, in that order.
        String alertPattern = ResManager.loadKDString("%1$s种%2$s%3$s",
                "ASSMatSupAnalysisRptPlugin_9", "mmc-mrp-report", new Object[0]);
        JSONObject data = new JSONObject();
        data.put("clickable", true);
        data.put("multiple", false);
        data.put("direction", "horizontal");
        data.put("randomId", ID.genStringId());
        JSONArray cards = new JSONArray();
        cards.add(buildSingleCardJson(CARD_ID_PUR, purTitle, purTotal, purShortage,
                satisfyLabel, notSatisfyLabel, totalTextPattern, alertPattern));
        cards.add(buildSingleCardJson(CARD_ID_COLL, collTitle, collTotal, collShortage,
                satisfyLabel, notSatisfyLabel, totalTextPattern, alertPattern));
        data.put("cards", cards);
        CustomControl control = this.getControl(MATATTR_STATISTIC_CONTROL);
        control.setData(data);
    }

    /**
     * Builds one card with a satisfied segment (total minus shortage) and a not-satisfied segment
     * (shortage). With total 10 and shortage 3 the segments are 7 and 3, and an alert is formatted
     * from 3, the title and the not-satisfied label. With no shortage there is no alert key.
     * selected is always false, so rebuilt cards never show a prior selection.
     */
    private JSONObject buildSingleCardJson(String cardId, String title, int total, int shortage,
                                            String satisfyLabel, String notSatisfyLabel,
                                            String totalTextPattern, String alertPattern) {
        JSONObject card = new JSONObject();
        card.put("id", cardId);
        card.put("title", title);
        card.put("totalText", String.format(totalTextPattern, total));
        JSONArray segments = new JSONArray();
        JSONObject seg1 = new JSONObject();
        seg1.put("value", total - shortage);
        seg1.put("color", "#52c41a");
        seg1.put("label", satisfyLabel);
        segments.add(seg1);
        JSONObject seg2 = new JSONObject();
        seg2.put("value", shortage);
        seg2.put("color", "#ff4d4f");
        seg2.put("label", notSatisfyLabel);
        segments.add(seg2);
        card.put("segments", segments);
        card.put("width", 450);
        card.put("selected", false);
        if (shortage > 0) {
            JSONObject alert = new JSONObject();
            alert.put("message", String.format(alertPattern, shortage, title, notSatisfyLabel));
            card.put("alert", alert);
        }
        return card;
    }

    /**
     * Expects a JSON array whose first object has a selectedIds array, and keeps only the first
     * id, or "" when none is selected. It caches that id, then runs the filter search, which goes
     * through beforeQuery and afterQuery.
     */
    private void handleCardSelectChange(String eventArgs) {
        JSONArray outerArray = JSON.parseArray(eventArgs);
        JSONArray selectedIds = null;
        if (outerArray != null && !outerArray.isEmpty()) {
            JSONObject firstObj = outerArray.getJSONObject(0);
            if (firstObj != null) {
                selectedIds = firstObj.getJSONArray("selectedIds");
            }
        }
        String selectedCardId = "";
        if (selectedIds != null && !selectedIds.isEmpty()) {
            selectedCardId = selectedIds.getString(0);
        }
        this.getPageCache().put(CARD_SELECTED_KEY, selectedCardId);
        ReportFilter filter = this.getControl("reportfilterap");
        filter.search();
    }

    /**
     * Unknown ids map to "", which beforeQuery ignores.
     */
    private String mapCardIdToMaterialAttr(String cardId) {
        if (CARD_ID_PUR.equals(cardId)) {
            return MaterialAttrEnum.PURCHASEDPART.getValue();
        }
        if (CARD_ID_COLL.equals(cardId)) {
            return MaterialAttrEnum.COLLABORATIVEPART.getValue();
        }
        return "";
    }

    /**
     * Builds codes from prefix+1 to prefix+maxSeq, sets the same list on both combos, and resets
     * start to the first code and end to the default. For "M" the codes are M1..M24, the start is
     * M1 and the end is M12. Any type other than D or M is treated as weekly.
     */
    private void buildPeriodComboItems(String periodType) {
        int maxSeq;
        int defaultEnd;
        String prefix;
        if ("D".equals(periodType)) {
            maxSeq = MAX_DAY_SEQ;
            defaultEnd = DEFAULT_DAY_END;
            prefix = "D";
        } else if ("M".equals(periodType)) {
            maxSeq = MAX_MONTH_SEQ;
            defaultEnd = DEFAULT_MONTH_END;
            prefix = "M";
        } else {
            maxSeq = MAX_WEEK_SEQ;
            defaultEnd = DEFAULT_WEEK_END;
            prefix = "W";
        }
        // Each ComboItem's caption is the code itself.
        List<ComboItem> comboItems = new ArrayList<>(maxSeq);
        for (int i = 1; i <= maxSeq; i++) {
            String value = prefix + i;
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(value));
            comboItem.setValue(value);
            comboItems.add(comboItem);
        }
        ComboEdit startCombo = this.getControl(F_PERIODSTART);
        startCombo.setComboItems(comboItems);
        this.getModel().setValue(F_PERIODSTART, prefix + "1");
        ComboEdit endCombo = this.getControl(F_PERIODEND);
        endCombo.setComboItems(comboItems);
        this.getModel().setValue(F_PERIODEND, prefix + defaultEnd);
    }

    /**
     * Drops the type letter and parses the rest: "W52" gives 52. Null, a single character, or a
     * non-numeric rest such as "Wx" gives -1. "W0" gives 0, which every caller treats as unset
     * because they test for values of 0 or less.
     */
    private int parsePeriodSeq(String periodValue) {
        if (periodValue == null || periodValue.length() < 2) {
            return -1;
        }
        try {
            return Integer.parseInt(periodValue.substring(1));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Default end sequence per period type, matching the defaults buildPeriodComboItems
     * preselects. Unknown types fall back to weekly.
     */
    private int getDefaultEndSeq(String periodType) {
        if ("D".equals(periodType)) {
            return DEFAULT_DAY_END;
        } else if ("M".equals(periodType)) {
            return DEFAULT_MONTH_END;
        }
        return DEFAULT_WEEK_END;
    }
}
