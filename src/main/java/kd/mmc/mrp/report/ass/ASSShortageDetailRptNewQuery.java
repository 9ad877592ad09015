/*
 * Builds the ASS shortage detail report one batch of entries at a time. queryBatchBy selects only
 * the entry ids that pass buildFilter, and the framework hands them to doQuery in batches of 5000.
 * doQuery works out the daily and weekly date columns from the run log's plan date and stores them
 * Base64-serialized in the query's custom params, where getColumns reads them back to add matching
 * columns. It then joins each entry's fields with its reduced date-text quantities and appends
 * each entry's confirm status and shortage flag to a JSON list kept in a distributed cache under
 * reportCacheId.
 */
package kd.mmc.mrp.report.ass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportBatchQueryInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mrp.business.custom.ext.IASSShortageDetailRptQueryExt;
import kd.mmc.mrp.common.util.DateUtils;
import kd.mmc.mrp.utils.ExtPluginUtil;
import kd.mpscmm.msplan.reportext.ReportExtBaseQueryPlugin;

public class ASSShortageDetailRptNewQuery extends ReportExtBaseQueryPlugin {

    /**
     * Shared by every request; doQuery reads and rewrites the JSON list stored under the
     * reportCacheId passed in custom params.
     */
    private static final DistributeSessionlessCache assReportCache;

    static {
        // Created once when the class loads, so all instances in the process share the same cache
        // handle.
        assReportCache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache("assreport-pagecache", new DistributeCacheHAPolicy(true, true));
    }

    /**
     * Keys of the filter fields read from the report FilterInfo by buildFilter and doQuery.
     */
    final static String ASS_LOG_FILTER = "asslogfilter";
    final static String DEMAND_GROUP_FILTER = "demandgroupfilter";
    final static String MATERIAL_FILTER = "materialfilter";
    final static String DATA_TYPE_FILTER = "datatypefilter";
    final static String MAT_GROUP_FILTER = "matgroupfilter";
    final static String CONFIRM_STATUS_FILTER = "confirmstatusfilter";
    final static String ONLY_SHORTAGE_FILTER = "onlyshortagefilter";
    final static String KEY_PART_FILTER = "keypartfilter";
    /**
     * The first two are keys of the map built by getShowDateColumns; ALL_SHOW_DATE_COLUMNS is the
     * custom-param key holding that map as Base64.
     */
    final static String SHOW_DAILY_COLUMNS = "showDailyColumns";
    final static String SHOW_WEEK_COLUMNS = "showWeekColumns";
    final static String ALL_SHOW_DATE_COLUMNS = "allShowDateColumns";
    /**
     * Aliases used in the select lists; the join in doQuery and the cache rows both match on
     * assentryid.
     */
    final static String KEY_ASS_ID = "assid";
    final static String KEY_ASS_ENTRY_ID = "assentryid";

    private static final Log logger = LogFactory.getLog(ASSShortageDetailRptNewQuery.class);
    /**
     * Used as the query name by querySubEntryDate and queryEntryData.
     */
    private static final String ALGO_KEY = ASSShortageDetailRptNewQuery.class.getName();
    private static final String RPT_ENTITY_NAME = "mrp_assshortagedetailrpt";

    /**
     * Number of single-day columns, counted from the Monday of the plan date's week, which is five
     * full weeks.
     */
    private static final int DAILY_DATE_COLUMN_COUNT = 35;
    /**
     * Cap on all date columns, so at most 113 - 35 = 78 weekly columns follow the daily ones.
     */
    private static final int TOTAL_DATE_COLUMN_COUNT = 113;

    private static final String DATE_COLUMN_PRE_FIX = "date";

    @Override
    public String getReportEntity(ReportQueryParam queryParam) {
        return RPT_ENTITY_NAME;
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // Base columns come first; the date columns follow them, daily ones before weekly ones.
        List<AbstractReportColumn> columnList = super.getColumns(columns);
        ReportQueryParam queryParam = getQueryParam();
        String showDateStr = (String) queryParam.getCustomParam().get(ALL_SHOW_DATE_COLUMNS);
        // Nothing has been stored yet, or the stored string is empty, so only the base columns are
        // shown.
        if (StringUtils.isEmpty(showDateStr)) {
            return columnList;
        }
        // The map is the one doQuery wrote into the same custom param, keyed by SHOW_DAILY_COLUMNS
        // and SHOW_WEEK_COLUMNS.
        Map<String, List<String>> showDateFieldMap = (Map<String, List<String>>) SerializationUtils.deSerializeFromBase64(showDateStr);
        List<String> dailyColumnList;
        List<String> weekColumnList;
        // 日维度日期列
        dailyColumnList = showDateFieldMap.get(SHOW_DAILY_COLUMNS);
        if (dailyColumnList != null && !dailyColumnList.isEmpty()) {
            for (String dateStr : dailyColumnList) {
                columnList.add(createReportColumn(dateStr));
            }
        }
        // 周维度日期列
        weekColumnList = showDateFieldMap.get(SHOW_WEEK_COLUMNS);
        if (weekColumnList != null && !weekColumnList.isEmpty()) {
            for (String dateStr : weekColumnList) {
                columnList.add(createReportColumn(dateStr));
            }
        }
        // The first column whose field key is invqty; every column is cast to ReportColumn to read
        // its key.
        AbstractReportColumn invqty = columnList.stream()
                .filter(column -> ((ReportColumn) column).getFieldKey().equals("invqty"))
                .findFirst()
                .orElse(null);
        // When invqty is a decimal column, its no-display-scale-zero option is turned on.
        if (invqty instanceof DecimalReportColumn) {
            DecimalReportColumn invqtyCol = (DecimalReportColumn) invqty;
            invqtyCol.setNoDisplayScaleZero(true);
        }
        return columnList;
    }

    /**
     * The caption keeps the date text as given, while the field key is derived from it; quantities
     * are shown against the baseunit field selected in getEntrySelectFields.
     */
    private ReportColumn createReportColumn(String dateStr) {
        ReportColumn reportColumn = new ReportColumn();
        reportColumn.setFieldKey(parseDateFieldKey(dateStr));
        reportColumn.setCaption(new LocaleString(dateStr));
        reportColumn.setFieldType("integer");
        reportColumn.setMeasureUnitField("baseunit");
        return reportColumn;
    }

    /**
     * Strips every slash and adds the date prefix, so a caption "a/b/c" gets the field key
     * "dateabc".
     */
    static String parseDateFieldKey(String dateStr) {
        String fieldKey = dateStr.replace("/", "");
        return DATE_COLUMN_PRE_FIX + fieldKey;
    }

    @Override
    public DataSet doQuery(ReportQueryParam param, Object o) throws Throwable {
        // reportCacheId must be in the custom params; this batch's rows are appended to the list
        // already cached under it.
        String cacheId = param.getCustomParam().get("reportCacheId").toString();
        String cacheJson = assReportCache.get(cacheId);
        LinkedList<Map<String, Object>> entryLists = SerializationUtils.fromJsonString(cacheJson, LinkedList.class);
        FilterInfo filterInfo = param.getFilter();
        DynamicObject assLogFilter = filterInfo.getDynamicObject(ASS_LOG_FILTER);
        // A run log is required because both the date columns and the filters depend on it.
        if (assLogFilter == null) {
            // 请先选择“计划运算号”
            throw new KDBizException(ResManager.loadKDString("请先选择“计划运算号”。", "ASSShortageDetailRptQuery_0", "mmc-mrp-report", new Object[0]));
        }
        Date planDate = assLogFilter.getDate("plandate");
        // With no plan date on the run log, the current time is used and an error is logged.
        if (planDate == null) {
            logger.error("计划日期为空，默认取系统时间。");
            planDate = new Date();
        }
        // The columns are recomputed for every batch and written back into the custom params, so
        // getColumns builds the same set that the reduce step fills.
        Map<String, List<String>> showDateColumnMap = getShowDateColumns(planDate, assLogFilter.getPkValue());
        String showDateColumnStr = SerializationUtils.serializeToBase64(showDateColumnMap);
        param.getCustomParam().put(ALL_SHOW_DATE_COLUMNS, showDateColumnStr);
        IReportBatchQueryInfo byBatchInfo = param.byBatchInfo();
        List<Row> currentBatchRows = byBatchInfo.getCurrentBatchRows();
        Set<Long> entryids = new HashSet<>(5000);
        for (Row currentBatchRow : currentBatchRows) {
            // Column 0 of each batch row is the assentryid selected by queryBatchBy.
            Long entryId = currentBatchRow.getLong(0);
            entryids.add(entryId);
        }
        // 按当前批次的分录ID查询明细数据
        JobSession session = AlgoX.createSession("AssRPT_QUERY");
        // Limits both inputs to this batch's entries only.
        QFilter entryFilter = new QFilter("entryentity.id", "in", entryids);
        // Both inputs read the same entity under the same filter; one carries the entry fields
        // plus any extension fields, the other the text tag fields.
        OrmInput assEntryInput = new OrmInput("ASS_entryDataSet", "mrp_assshortagedetail", getEntrySelectFields(), entryFilter.toArray());
        OrmInput assEntrytxtInput = new OrmInput("ASS_entryDataSet", "mrp_assshortagedetail", getEntryTxtSelectFields(), entryFilter.toArray());


        DataSetX entryDataSetx = session.fromInput(assEntryInput);
        DataSetX entrytxtDataSetx = session.fromInput(assEntrytxtInput);
        String dataTypeFilter = filterInfo.getString(DATA_TYPE_FILTER);
        boolean onlyShortageFilter = filterInfo.getBoolean(ONLY_SHORTAGE_FILTER);
        // Each entry's text rows are reduced using the data type filter, the only-shortage flag
        // and the date column map; the result carries assentryid for the join.
        DataSetX tempsubEntryDataSetx = entrytxtDataSetx.reduceGroup(new ASSShortageDateReduceXMapFunction(dataTypeFilter, onlyShortageFilter, showDateColumnMap));

        String[] leftFields = entryDataSetx.getRowMeta().getFieldNames();
        String[] rightFields = tempsubEntryDataSetx.getRowMeta().getFieldNames();
        List<String> rightFieldList = Arrays.stream(rightFields).collect(Collectors.toList());
        // 去除重复的assentryid字段
        rightFieldList.remove("assentryid");
        rightFields = rightFieldList.toArray(new String[0]);
        // Sorting by assentryid and then datatype keeps all rows of one entry together and in a
        // fixed order.
        DataSetX joinDataSetX = entryDataSetx.join(tempsubEntryDataSetx)
                .on("assentryid", "assentryid")
                .select(leftFields, rightFields)
                .orderBy(new String[]{"assentryid", "datatype"});
        // This projection feeds the cache; isShortage comes from the reduce output, not from the
        // entry fields.
        DataSetX selectx = joinDataSetX.select(new String[]{"assentryid", "confirmstatus", "isShortage"});

        // Both outputs must be registered before the commit, and their ids are kept so the results
        // can be read after it.
        DataSetOutput output = new DataSetOutput(joinDataSetX.getRowMeta());
        DataSetOutput selectxout = new DataSetOutput(selectx.getRowMeta());
        String selectxId = selectxout.getId();
        selectx.output(selectxout);
        String id = output.getId();

        joinDataSetX.output(output);
        try {
            // Runs the whole job with a ten-minute limit; an exception is logged and passed on.
            session.commit(10 * 60, TimeUnit.SECONDS);
        } catch (Exception e) {
            logger.error("查询数据失败", e);
            throw e;
        }
        // 存缓存
        try (DataSet dataSet = session.readDataSet(selectxId)) {
            for (Row row : dataSet) {
                Map<String, Object> map = new HashMap<>();
                map.put("assentryid", row.getLong(0));
                map.put("confirmstatus", row.getString(1));
                map.put("isShortage", row.getBoolean(2));
                entryLists.add(map);
            }
            assReportCache.put(cacheId, SerializationUtils.toJsonString(entryLists));
        }
        // Returns the joined detail rows through the output id registered before the commit.
        return session.readDataSet(id);
    }

    private String getEntryTxtSelectFields() {
        List<String> selectFields = new ArrayList<>();
        selectFields.add("entryentity.id as assentryid");
        selectFields.add("entryentity.datetxt_tag as datetxt");
        selectFields.add("entryentity.crequireqtytxt_tag as crequireqtytxt");
        selectFields.add("entryentity.cincreqtytxt_tag as cincreqtytxt");
        selectFields.add("entryentity.cinvqtytxt_tag as cinvqtytxt");
        selectFields.add("entryentity.conwayqtytxt_tag as conwayqtytxt");
        selectFields.add("entryentity.cconfirmqtytxt_tag as cconfirmqtytxt");
        selectFields.add("entryentity.cshortageqtytxt_tag as cshortageqtytxt");
        return String.join(",", selectFields);
    }

    String[] serializeFieldNames = new String[]{
            "datetxt", "crequireqtytxt", "cinvqtytxt", "conwayqtytxt", "cconfirmqtytxt", "cshortageqtytxt"};

    public static final String CREQUIREQTYTXT = "crequireqtytxt";
    public static final String CREQUIREQTYTXT_TAG = "crequireqtytxt_tag";

    public static final String CINVQTYTXT = "cinvqtytxt";
    public static final String CINVQTYTXT_TAG = "cinvqtytxt_tag";

    public static final String CONWAYQTYTXT = "conwayqtytxt";
    public static final String CONWAYQTYTXT_TAG = "conwayqtytxt_tag";

    public static final String CCONFIRMQTYTXT = "cconfirmqtytxt";
    public static final String CCONFIRMQTYTXT_TAG = "cconfirmqtytxt_tag";

    public static final String CSHORTAGEQTYTXT = "cshortageqtytxt";
    public static final String CSHORTAGEQTYTXT_TAG = "cshortageqtytxt_tag";


    @Override
    public DataSet queryBatchBy(ReportQueryParam queryParam) {
        QFilter[] filters = buildFilter(queryParam);
        DataSet dataSet = QueryServiceHelper.queryDataSet("ASS_ENTRY_ID_QUERY",
                "mrp_assshortagedetail",
                "entryentity.id assentryid",
                filters,
                "");
        IReportBatchQueryInfo byBatchInfo = queryParam.byBatchInfo();
        // The batch size matches the initial capacity of the id set in doQuery.
        byBatchInfo.setCountPerBatch(5000);
        return dataSet;
    }

    /**
     * Reads the date, required, confirmed and shortage quantities from each entry's sub-entries,
     * keyed by assentryid.
     */
    private DataSet querySubEntryDate(QFilter[] filters) {
        String selectFields = getSubEntrySelectFields();
        return QueryServiceHelper.queryDataSet(ALGO_KEY,
                "mrp_assshortagedetail",
                selectFields,
                filters, null);
    }

    private String getSubEntrySelectFields() {
        List<String> selectFields = new ArrayList<>();
        selectFields.add("entryentity.id as " + KEY_ASS_ENTRY_ID);
        selectFields.add("entryentity.subentryentity.fielddate as fielddate");
        selectFields.add("entryentity.subentryentity.crequireqty as crequireqty");
        selectFields.add("entryentity.subentryentity.cconfirmqty as cconfirmqty");
        selectFields.add("entryentity.subentryentity.cshortageqty as cshortageqty");
        return String.join(",", selectFields);
    }

    /**
     * Reads the header and entry fields listed in getEntrySelectFields, including extension
     * fields.
     */
    private DataSet queryEntryData(QFilter[] filters) {
        String selectFields = getEntrySelectFields();
        return QueryServiceHelper.queryDataSet(ALGO_KEY,
                "mrp_assshortagedetail",
                selectFields,
                filters,
                null);
    }

    /**
     * Adds one condition for each filter that is set; null or empty collections and empty strings
     * add nothing, so no filters gives an empty array.
     */
    public static QFilter[] buildFilter(ReportQueryParam param) {
        List<QFilter> filterList = new ArrayList<>();
        FilterInfo filter = param.getFilter();
        DynamicObject assLogFilter = filter.getDynamicObject(ASS_LOG_FILTER);
        if (assLogFilter != null) {
            // Restricts the report to the details of the selected run log.
            filterList.add(new QFilter("runlog", "=", assLogFilter.getLong("id")));
        }
        DynamicObjectCollection demandGroupFilter = filter.getDynamicObjectCollection(DEMAND_GROUP_FILTER);
        if (demandGroupFilter != null && !demandGroupFilter.isEmpty()) {
            List<Long> demandGroupIdList = demandGroupFilter.stream()
                    .map(v -> v.getLong("id"))
                    .collect(Collectors.toList());
            filterList.add(new QFilter("entryentity.demandgroup", "in", demandGroupIdList));
        }
        DynamicObjectCollection materialFilter = filter.getDynamicObjectCollection(MATERIAL_FILTER);
        if (materialFilter != null && !materialFilter.isEmpty()) {
            List<Long> materialIdList = materialFilter.stream()
                    .map(v -> v.getLong("id"))
                    .collect(Collectors.toList());
            filterList.add(new QFilter("entryentity.material", "in", materialIdList));
        }
        DynamicObjectCollection matGroupFilter = filter.getDynamicObjectCollection(MAT_GROUP_FILTER);
        if (matGroupFilter != null && !matGroupFilter.isEmpty()) {
            List<Long> matGroupIdList = matGroupFilter.stream()
                    .map(v -> v.getLong("id"))
                    .collect(Collectors.toList());
            filterList.add(new QFilter("entryentity.materialtype", "in", matGroupIdList));
        }
        String confirmStatusFilter = filter.getString(CONFIRM_STATUS_FILTER);
        if (StringUtils.isNotEmpty(confirmStatusFilter)) {
            filterList.add(new QFilter("entryentity.confirmstatus", "=", confirmStatusFilter));
        }
        String keyPartFilter = filter.getString(KEY_PART_FILTER);
        if (StringUtils.isNotEmpty(keyPartFilter)) {
            filterList.add(new QFilter("entryentity.iskeypart", "=", keyPartFilter));
        }
        // When the extension proxy is returned, its filters are appended after the built-in ones.
        IASSShortageDetailRptQueryExt extPlugin = ExtPluginUtil.getProxyPlugin(null, IASSShortageDetailRptQueryExt.class, "MRP_ASS_SHORTAGE_DETAIL_RPT_QUERY_EXT", null);
        if (extPlugin != null) {
            List<QFilter> extFilter = extPlugin.getExtFilter(param);
            if (extFilter != null && !extFilter.isEmpty()) {
                filterList.addAll(extFilter);
            }
        }
        return filterList.toArray(new QFilter[0]);
    }

    private String getEntrySelectFields() {
        List<String> selectFields = new ArrayList<>();
        // assid and assentryid keep the header and entry ids apart in the same row.
        selectFields.add("id as " + KEY_ASS_ID);
        selectFields.add("runlog");
        selectFields.add("entryentity.id as " + KEY_ASS_ENTRY_ID);
        selectFields.add("entryentity.material as material");
        selectFields.add("entryentity.material.baseunit as baseunit");
        selectFields.add("entryentity.materialtype as materialtype");
        selectFields.add("entryentity.reachedate as reachedate");
        selectFields.add("entryentity.materialattr as materialattr");
        selectFields.add("entryentity.iskeypart as iskeypart");
        selectFields.add("entryentity.suppliercapacity as suppliercapacity");
        selectFields.add("entryentity.leadtime as leadtime");
        selectFields.add("entryentity.confirmuser as confirmuser");
        selectFields.add("entryentity.confirmstatus as confirmstatus");
        selectFields.add("entryentity.entrymodifier as entrymodifier");
        selectFields.add("entryentity.entrymodifydate as entrymodifydate");
        selectFields.add("entryentity.remark as remark");
        selectFields.add("entryentity.invqty as invqty");
        selectFields.add("entryentity.demandgroup as demandgroup");

        // Extension fields come from a Set and are appended after the built-in fields, so their
        // order is not fixed.
        IASSShortageDetailRptQueryExt extPlugin = ExtPluginUtil.getProxyPlugin(null, IASSShortageDetailRptQueryExt.class, "MRP_ASS_SHORTAGE_DETAIL_RPT_QUERY_EXT", null);
        if (extPlugin != null) {
            Set<String> extSelectFields = extPlugin.getExtSelectFields();
            if (extSelectFields != null && !extSelectFields.isEmpty()) {
                selectFields.addAll(extSelectFields);
            }
        }
        return String.join(",", selectFields);
    }

    /**
     * Returns SHOW_DAILY_COLUMNS and SHOW_WEEK_COLUMNS lists of formatted dates, bounded by the
     * fielddate of the last element in the fields_tag JSON of one detail record for the run log.
     */
    private Map<String, List<String>> getShowDateColumns(Date planDate, Object assLogPk) {
        Map<String, List<String>> showDateColumnMap = new HashMap<>(16);
        QFilter assDetailFilter = new QFilter("runlog", "=", assLogPk);
        DynamicObject assDetail = QueryServiceHelper.queryOne("mrp_assshortagedetail", "fields_tag", assDetailFilter.toArray());
        if (assDetail == null) {
            // An empty map makes getColumns add no date columns, because both lists are then null.
            return showDateColumnMap;
        }
        String fieldsTag = assDetail.getString("fields_tag");
        if (StringUtils.isEmpty(fieldsTag)) {
            return showDateColumnMap;
        }
        List<Map<String, Object>> dateMapList = SerializationUtils.fromJsonStringToList(fieldsTag, Map.class);
        if (dateMapList == null || dateMapList.isEmpty()) {
            return showDateColumnMap;
        }
        // Only the last element is read; it is taken as the latest date, and both loops stop after
        // passing it.
        Map<String, Object> lastDateMap = dateMapList.get(dateMapList.size() - 1);
        long lastDateTime = (long) lastDateMap.get("fielddate");
        // Days are counted from the Monday of the plan date's week, even when the plan date falls
        // later in that week.
        Date firstDate = DateUtils.getMondayDateOfWeek(planDate);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(firstDate);
        // 设置日期列
        List<String> dailyColumnList = showDateColumnMap.computeIfAbsent(SHOW_DAILY_COLUMNS,
                v -> new ArrayList<>());
        // Example: with a plan date on a Wednesday and a last date 100 days later, 35 days from
        // that Monday are listed, and the calendar ends on the Monday five weeks on.
        while (dailyColumnList.size() < DAILY_DATE_COLUMN_COUNT && calendar.getTimeInMillis() <= lastDateTime) {
            String dateStr = DateUtils.formatDate(calendar.getTime());
            dailyColumnList.add(dateStr);
            calendar.add(Calendar.DATE, 1);
        }
        //设置周列
        List<String> weekColumnList = showDateColumnMap.computeIfAbsent(SHOW_WEEK_COLUMNS,
                v -> new ArrayList<>());
        Date currentWeekFirstDate = null;
        // Goes on from the day after the last daily column, so no date appears in both lists.
        while (weekColumnList.size() < TOTAL_DATE_COLUMN_COUNT - DAILY_DATE_COLUMN_COUNT
                && calendar.getTimeInMillis() <= lastDateTime) {
            Date firstDateOfWeek = DateUtils.getMondayDateOfWeek(calendar.getTime());
            // Days in a week already listed are skipped, so each weekly column is the Monday of a
            // new week, up to 78 of them.
            if (currentWeekFirstDate != null && currentWeekFirstDate.getTime() == firstDateOfWeek.getTime()) {
                calendar.add(Calendar.DATE, 1);
                continue;
            }
            currentWeekFirstDate = firstDateOfWeek;
            String dateStr = DateUtils.formatDate(firstDateOfWeek);
            weekColumnList.add(dateStr);
            calendar.add(Calendar.DATE, 1);
        }
        return showDateColumnMap;
    }

}
