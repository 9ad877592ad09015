/*
 * Builds a material supply-and-demand report for one plan run, giving three rows per matched entry
 * (demand, supply, gap), each with a total and one column per period in the chosen range.
 * queryBatchBy turns the filter form into a distinct list of entry ids, and the report framework
 * hands these back to query in batches of BATCH_SIZE. query re-reads each batch, unpacks the
 * stored period data for the daily, weekly or monthly tag, and turns the rows into a DataSet.
 * getColumns parses the same start and end period filters as query, so the period_N column keys it
 * adds match the row fields that query fills.
 */
package kd.mmc.mrp.report.ass;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportBatchQueryInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.utils.ASSDatePeriodCalculator;
import kd.mmc.mrp.utils.ASSSparseCompactJsonUtils;

/**
 * 物料供需分析-查询插件
 * 行格式：3行/物料（需求/供应/缺口）
 * 每行：物料、配置、辅助属性、物料属性、类型、合计、周期1..N
 */
public class ASSMatSupAnalysisQueryPlugin extends AbstractReportListDataPlugin {

    /**
     * Number of entry-id rows the framework passes to each query call, set on the batch info in
     * queryBatchBy.
     */
    private static final int BATCH_SIZE = 100;
    /**
     * Values written to the type column; query always appends one row of each type per kept entry,
     * in the order demand, supply, gap.
     */
    private static final String TYPE_DEMAND = "A";
    private static final String TYPE_SUPPLY = "B";
    private static final String TYPE_GAP = "C";
    private static final String DATE_FORMAT = "yy/MM/dd";
    /**
     * Shared prefix for per-period keys: row map keys, DataSet field names and column field keys
     * must all use it with the same sequence number.
     */
    private static final String DATE_COLUMN_PREFIX = "period_";

    @Override
    public DataSet queryBatchBy(ReportQueryParam param) {
        // Gathers every user filter into QFilters; only the plan run is required, and the others
        // are added only when set.
        FilterInfo filter = param.getFilter();
        DynamicObject runlogFilter = filter.getDynamicObject("f_runlog");
        if (runlogFilter == null) {
            // Nothing can be narrowed without a plan run, so the report stops here instead of
            // scanning all runs.
            throw new KDBizException(ResManager.loadKDString("请先选择计划运算号。", "ASSMatSupAnalysisQueryPlugin_0", "mmc-mrp-report", new Object[0]));
        }

        List<QFilter> filterList = new ArrayList<>(8);
        filterList.add(new QFilter("runlog", "=", runlogFilter.getPkValue()));
        DynamicObject reqorgObj = filter.getDynamicObject("f_requireorg");
        if (reqorgObj != null) {
            filterList.add(new QFilter("entryentity.reqorg", "=", reqorgObj.getPkValue()));
        }
        DynamicObjectCollection materialCol = filter.getDynamicObjectCollection("f_material");
        if (materialCol != null && !materialCol.isEmpty()) {
            // A set, so picking the same material twice adds its id only once to the in-condition.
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
        String materialattr = filter.getString("f_materialattr");
        if (materialattr != null && !materialattr.isEmpty()) {
            filterList.add(new QFilter("entryentity.materialattr", "=", materialattr));
        }
        // 自定义参数中的物料属性过滤
        String cardMaterialAttr = (String) param.getCustomParam().get("cardMaterialAttr");
        if (StringUtils.isNotBlank(cardMaterialAttr)) {
            // This is added on top of the f_materialattr filter, so when both are set, both
            // conditions reach the query.
            filterList.add(new QFilter("entryentity.materialattr", "=", cardMaterialAttr));
        }

        // Only entry ids are fetched here; the full row data is read later, one batch at a time,
        // in query.
        String selectFields = "entryentity.id entryid";
        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mrp_matsupanalysis", selectFields,
                filterList.toArray(new QFilter[0]), null);
        // Keeps each entry id once, so no entry lands in two batches or yields repeated row
        // triples.
        ds = ds.distinct();

        IReportBatchQueryInfo byBatchInfo = param.byBatchInfo();
        // The framework splits the returned DataSet into batches of this size and exposes each
        // batch through getCurrentBatchRows in query.
        byBatchInfo.setCountPerBatch(BATCH_SIZE);
        return ds;
    }

    @Override
    public DataSet query(ReportQueryParam param, Object extra) throws Throwable {
        IReportBatchQueryInfo byBatchInfo = param.byBatchInfo();
        List<Row> currentBatchRows = byBatchInfo.getCurrentBatchRows();

        Set<Long> entryIdSet = new HashSet<>(BATCH_SIZE);
        for (Row row : currentBatchRows) {
            // These ids already passed all the form filters in queryBatchBy, so query filters only
            // by plan run and these ids.
            entryIdSet.add(row.getLong("entryid"));
        }

        FilterInfo filter = param.getFilter();
        DynamicObject runlogFilter = filter.getDynamicObject("f_runlog");
        if (runlogFilter == null) {
            // Checked again because query reads the filter on its own and needs the run's primary
            // key for its query.
            throw new KDBizException(ResManager.loadKDString("请先选择计划运算号。", "ASSMatSupAnalysisQueryPlugin_0", "mmc-mrp-report", new Object[0]));
        }

        String periodType = filter.getString("f_periodtype");
        if (periodType == null || periodType.isEmpty()) {
            // With no period type chosen, weekly is used, matching the default in getColumns.
            periodType = "W";
        }
        int startSeq = parsePeriodSeq(filter.getString("f_periodstart"));
        int endSeq = parsePeriodSeq(filter.getString("f_periodend"));
        // Rejects missing or unparsable bounds (parsePeriodSeq gives -1) and zero, e.g. "W0".
        if (startSeq <= 0 || endSeq <= 0) {
            throw new KDBizException(ResManager.loadKDString("周期范围解析异常，请检查开始周期和结束周期设置。", "ASSMatSupAnalysisQueryPlugin_2", "mmc-mrp-report", new Object[0]));
        }

        if (entryIdSet.isEmpty()) {
            // Even an empty batch returns a DataSet with the full column layout for this period
            // range.
            return buildEmptyDataSet(startSeq, endSeq);
        }

        String dataFieldTag;
        boolean hasEndDate;
        // Daily data is decoded without an end date, while weekly and monthly data are decoded
        // with one; any type other than D or W reads the monthly tag.
        if ("D".equals(periodType)) {
            dataFieldTag = "dailydata_tag";
            hasEndDate = false;
        } else if ("W".equals(periodType)) {
            dataFieldTag = "weeklydata_tag";
            hasEndDate = true;
        } else {
            dataFieldTag = "monthlydata_tag";
            hasEndDate = true;
        }

        List<QFilter> queryFilters = new ArrayList<>(2);
        queryFilters.add(new QFilter("runlog", "=", runlogFilter.getPkValue()));
        queryFilters.add(new QFilter("entryentity.id", "in", entryIdSet));

        String selectFields = "entryentity.id entryid,"
                + "entryentity.material material,"
                + "entryentity.configuredcode configuredcode,"
                + "entryentity.auxproperty auxproperty,"
                + "entryentity.materialattr materialattr,"
                + "entryentity." + dataFieldTag + " datatag";

        // Sized for three output rows per entry, which is the most an entry can produce.
        List<Map<String, Object>> resultRows = new ArrayList<>(entryIdSet.size() * 3);

        // 显示数据为"A"时仅显示存在缺口的物料
        String showData = filter.getString("f_showdata");
        // Any other f_showdata value keeps every entry.
        boolean onlyShortage = "A".equals(showData);

        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mrp_matsupanalysis", selectFields,
                queryFilters.toArray(new QFilter[0]), null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Object material = row.get("material");
                Object configuredcode = row.get("configuredcode");
                Object auxproperty = row.get("auxproperty");
                String materialattrVal = row.getString("materialattr");
                String dataTag = row.getString("datatag");

                Map<Integer, ASSSparseCompactJsonUtils.PeriodData> periodDataMap;
                try {
                    // Returns only periods from startSeq to endSeq, keyed by sequence; any decode
                    // failure becomes a business error asking for a re-run.
                    periodDataMap = ASSSparseCompactJsonUtils.getDataRange(dataTag, hasEndDate, startSeq, endSeq);
                } catch (Exception e1) {
                    throw new KDBizException(ResManager.loadKDString("数据解压异常，建议重新运算。", "ASSMatSupAnalysisQueryPlugin_1", "mmc-mrp-report", new Object[0]));
                }

                // Totals cover only the periods in the selected range, with null quantities
                // counted as zero.
                BigDecimal totalDemand = BigDecimal.ZERO;
                BigDecimal totalSupply = BigDecimal.ZERO;
                for (Map.Entry<Integer, ASSSparseCompactJsonUtils.PeriodData> entry : periodDataMap.entrySet()) {
                    ASSSparseCompactJsonUtils.PeriodData pd = entry.getValue();
                    totalDemand = totalDemand.add(pd.getDemand() != null ? pd.getDemand() : BigDecimal.ZERO);
                    totalSupply = totalSupply.add(pd.getSupply() != null ? pd.getSupply() : BigDecimal.ZERO);
                }
                // The total gap is supply minus demand over the range, e.g. demand 10 + 5 and
                // supply 8 give -7; the per-period gap cells instead take each period's stored
                // shortage value.
                BigDecimal totalGap = totalSupply.subtract(totalDemand);

                if (onlyShortage) {
                    boolean hasShortage = false;
                    // An entry is kept only if some period in range has a negative shortage; e.g.
                    // shortages 0 and -3 keep it, while all zero or null drop it before any rows
                    // are built.
                    for (Map.Entry<Integer, ASSSparseCompactJsonUtils.PeriodData> pdEntry : periodDataMap.entrySet()) {
                        ASSSparseCompactJsonUtils.PeriodData pd = pdEntry.getValue();
                        if (pd.getShortage() != null && pd.getShortage().compareTo(BigDecimal.ZERO) < 0) {
                            hasShortage = true;
                            break;
                        }
                    }
                    if (!hasShortage) {
                        continue;
                    }
                }

                Map<String, Object> demandRow = buildBaseRow(material, configuredcode, auxproperty, materialattrVal,
                        TYPE_DEMAND);
                demandRow.put("total", totalDemand);

                Map<String, Object> supplyRow = buildBaseRow(material, configuredcode, auxproperty, materialattrVal,
                        TYPE_SUPPLY);
                supplyRow.put("total", totalSupply);

                Map<String, Object> gapRow = buildBaseRow(material, configuredcode, auxproperty, materialattrVal,
                        TYPE_GAP);
                gapRow.put("total", totalGap);

                // Every sequence in range gets a cell, so periods missing from the sparse data
                // show as zero instead of null.
                for (int seq = startSeq; seq <= endSeq; seq++) {
                    String colKey = DATE_COLUMN_PREFIX + seq;
                    ASSSparseCompactJsonUtils.PeriodData pd = periodDataMap.get(seq);
                    if (pd != null) {
                        demandRow.put(colKey, pd.getDemand() != null ? pd.getDemand() : BigDecimal.ZERO);
                        supplyRow.put(colKey, pd.getSupply() != null ? pd.getSupply() : BigDecimal.ZERO);
                        gapRow.put(colKey, pd.getShortage() != null ? pd.getShortage() : BigDecimal.ZERO);
                    } else {
                        demandRow.put(colKey, BigDecimal.ZERO);
                        supplyRow.put(colKey, BigDecimal.ZERO);
                        gapRow.put(colKey, BigDecimal.ZERO);
                    }
                }

                // The three rows are added back to back so each entry's demand, supply and gap
                // stay next to each other in the output.
                resultRows.add(demandRow);
                resultRows.add(supplyRow);
                resultRows.add(gapRow);
            }
        }

        // Turns the collected maps into a typed DataSet, or an empty one with the same columns if
        // every entry was filtered out.
        return buildResultDataSet(resultRows, startSeq, endSeq);
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // Starts from the base columns; period columns are added only when the query parameter,
        // filter and period range are all usable.
        List<AbstractReportColumn> columnList = super.getColumns(columns);

        ReportQueryParam queryParam = getQueryParam();
        if (queryParam == null) {
            return columnList;
        }
        FilterInfo filter = queryParam.getFilter();
        if (filter == null) {
            return columnList;
        }

        String periodType = filter.getString("f_periodtype");
        if (periodType == null || periodType.isEmpty()) {
            periodType = "W";
        }
        int startSeq = parsePeriodSeq(filter.getString("f_periodstart"));
        int endSeq = parsePeriodSeq(filter.getString("f_periodend"));
        if (startSeq <= 0 || endSeq <= 0) {
            // With an invalid range no period columns are added, while query itself throws for the
            // same input.
            return columnList;
        }

        DynamicObject runlogFilter = filter.getDynamicObject("f_runlog");
        Date planDate = null;
        if (runlogFilter != null) {
            planDate = runlogFilter.getDate("plandate");
        }
        if (planDate == null) {
            // Without a plan date on the run, column dates are counted from the current date, so
            // captions may differ from the run's own periods.
            planDate = new Date();
        }

        // A new formatter per call, so no SimpleDateFormat is shared between threads.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        for (int seq = startSeq; seq <= endSeq; seq++) {
            Date periodDate = ASSDatePeriodCalculator.getPeriodDate(planDate, periodType, seq);
            String dateLabel = sdf.format(periodDate);
            // The caption joins period type, sequence and the formatted period date, e.g. type W,
            // seq 3 gives "W3_" followed by that date in yy/MM/dd form.
            String caption = periodType + seq + "_" + dateLabel;

            DecimalReportColumn reportColumn = new DecimalReportColumn();
            // This key must match the period_N field that buildResultDataSet gives each row, or
            // the column shows no data.
            reportColumn.setFieldKey(DATE_COLUMN_PREFIX + seq);
            reportColumn.setCaption(new LocaleString(caption));
            reportColumn.setFieldType("decimal");
            reportColumn.setScale(10);
            // Cells keep a scale of 10 but hide trailing zeros on display.
            reportColumn.setNoDisplayScaleZero(true);
            columnList.add(reportColumn);
        }

        return columnList;
    }

    private Map<String, Object> buildBaseRow(Object material, Object configuredcode, Object auxproperty,
            String materialattr, String type) {
        // Holds the identifying fields shared by all three rows of an entry; buildResultDataSet
        // reads values by field name, so insertion order does not matter.
        Map<String, Object> row = new LinkedHashMap<>(32);
        row.put("material", material);
        row.put("configuredcode", configuredcode);
        row.put("auxproperty", auxproperty);
        row.put("materialattr", materialattr);
        row.put("type", type);
        return row;
    }

    // 周期值形如 "W12"，去掉首字符后解析序号，失败返回 -1
    private int parsePeriodSeq(String periodValue) {
        // Only the first character is skipped and it is not checked against the period type, so
        // "D12" and "W12" both give 12.
        if (periodValue == null || periodValue.length() < 2) {
            return -1;
        }
        try {
            return Integer.parseInt(periodValue.substring(1));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private int getDefaultEndSeq(String periodType) {
        if ("D".equals(periodType)) {
            return 182;
        }
        if ("W".equals(periodType)) {
            return 52;
        }
        return 12;
    }

    private DataSet buildResultDataSet(List<Map<String, Object>> resultRows, int startSeq, int endSeq) {
        // With no rows, the result falls back to the schema-only DataSet so the grid still gets
        // its columns.
        if (resultRows.isEmpty()) {
            return buildEmptyDataSet(startSeq, endSeq);
        }

        List<Field> fields = new ArrayList<>(16);
        // The first five fields are filled straight from the query row values, which must fit
        // these types.
        fields.add(new Field("material", DataType.LongType));
        fields.add(new Field("configuredcode", DataType.LongType));
        fields.add(new Field("auxproperty", DataType.LongType));
        fields.add(new Field("materialattr", DataType.StringType));
        fields.add(new Field("type", DataType.StringType));
        fields.add(new Field("total", DataType.BigDecimalType));

        for (int seq = startSeq; seq <= endSeq; seq++) {
            fields.add(new Field(DATE_COLUMN_PREFIX + seq, DataType.BigDecimalType));
        }

        // Field order here sets the DataSet column order: the fixed fields, then total, then one
        // period field per sequence.
        RowMeta rowMeta = new RowMeta(fields.toArray(new Field[0]));
        String[] fieldNames = rowMeta.getFieldNames();

        Algo algo = Algo.create(this.getClass().getSimpleName());
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);

        for (Map<String, Object> rowMap : resultRows) {
            // Each row array follows the RowMeta field order; a key missing from the map leaves
            // that cell null.
            Object[] rowData = new Object[fieldNames.length];
            for (int i = 0; i < fieldNames.length; i++) {
                rowData[i] = rowMap.get(fieldNames[i]);
            }
            builder.append(rowData);
        }

        return builder.build();
    }

    private DataSet buildEmptyDataSet(int startSeq, int endSeq) {
        // This field list must stay in line with buildResultDataSet, since both the empty and
        // filled results are returned from the same query.
        List<Field> fields = new ArrayList<>(16);
        fields.add(new Field("material", DataType.LongType));
        fields.add(new Field("configuredcode", DataType.LongType));
        fields.add(new Field("auxproperty", DataType.LongType));
        fields.add(new Field("materialattr", DataType.StringType));
        fields.add(new Field("type", DataType.StringType));
        fields.add(new Field("total", DataType.BigDecimalType));
        for (int seq = startSeq; seq <= endSeq; seq++) {
            fields.add(new Field(DATE_COLUMN_PREFIX + seq, DataType.BigDecimalType));
        }
        RowMeta rowMeta = new RowMeta(fields.toArray(new Field[0]));
        Algo algo = Algo.create(this.getClass().getSimpleName());
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
        return builder.build();
    }
}
