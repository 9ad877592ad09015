/*
 * Builds a batched supply-and-demand report over the entries of one planning run, with one row per
 * entry for demand, supply and gap, and one decimal column per plan period. queryBatchBy runs
 * first: it filters the run's entries, decodes each entry's compressed daily data to rank entries
 * by shortage, and returns only the ordered entry ids, which the framework hands back in batches
 * of BATCH_SIZE. query then reloads each batch's entries, decodes their daily data again and folds
 * it into the periods from getPlanPeriods. getColumns adds the period columns under the same
 * period_N keys that query fills, so both must see the same filter.
 */
package kd.mmc.mrp.report.ass;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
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
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportBatchQueryInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.utils.ASSSparseCompactJsonUtils;
import kd.mmc.mrp.utils.ASSSparseCompactJsonUtils.PeriodData;
import kd.mpscmm.common.enums.PlanPeriodShowTypeEnum;
import kd.mpscmm.common.planscheme.model.PlanPeriod;
import kd.mpscmm.msplan.business.planscheme.PlanPeriodHelper;

public class MPSSupplyAssQueryPlugin extends AbstractReportListDataPlugin {

    /**
     * Sets how many entry ids go into each batch, and is also the starting capacity of the
     * per-batch id collections in query.
     */
    private static final int BATCH_SIZE = 100;

    /**
     * Codes written to the "type" column; each entry yields exactly one row of each code, in the
     * order demand, supply, gap.
     */
    private static final String TYPE_DEMAND = "A";
    private static final String TYPE_SUPPLY = "B";
    private static final String TYPE_GAP = "C";
    /**
     * Period columns are keyed period_1, period_2 and so on, numbered from one in plan period
     * order; query, getColumns and buildFieldList all build the keys the same way.
     */
    private static final String DATE_COLUMN_PREFIX = "period_";

    private static final String F_OUTLOOK = "f_outlook";


    private static final String F_PLANDATE = "f_plandate";

    /**
     * Returns a one-column data set of entry ids in display order and sets the batch size; the
     * report data itself is built later in query. Throws if no planning run is chosen, and adds
     * organisation, product, material and material attribute conditions only when those filters
     * hold values.
     */
    @Override
    public DataSet queryBatchBy(ReportQueryParam reportQueryParam) {
        FilterInfo filter = reportQueryParam.getFilter();
        DynamicObject runlog = filter.getDynamicObject("f_runlog");

        if (runlog == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择计划运算号。", "MPSSupplyAssQueryPlugin_0", "mmc-mrp-report"));
        }

        // Every condition in this list is combined into one query, so an entry must match all the
        // filters that were set.
        List<QFilter> qFilters = new ArrayList<>(8);
        qFilters.add(new QFilter("runlog", "=", runlog.getPkValue()));

        DynamicObject requireOrg = filter.getDynamicObject("f_requireorg");

        if (requireOrg != null) {
            qFilters.add(new QFilter("entryentity.requireorg", "=", requireOrg.getPkValue()));
        }

        // 产品过滤
        DynamicObjectCollection productCols = filter.getDynamicObjectCollection("f_product");

        if (productCols != null && !productCols.isEmpty()) {
            Set<Object> productIds = new HashSet<>(16);

            for (DynamicObject product : productCols) {
                productIds.add(product.getPkValue());
            }

            qFilters.add(new QFilter("entryentity.product", "in", productIds));
        }

        // 物料过滤
        DynamicObjectCollection materialCols = filter.getDynamicObjectCollection("f_material");

        if (materialCols != null && !materialCols.isEmpty()) {
            Set<Object> materialIds = new HashSet<>(16);

            for (DynamicObject material : materialCols) {
                materialIds.add(material.getPkValue());
            }

            qFilters.add(new QFilter("entryentity.material", "in", materialIds));
        }

        // The material attribute filter arrives as one comma-separated string, so "1,2" becomes an
        // in-condition on the values "1" and "2".
        String materialAttr = filter.getString("f_materialattr");

        if (materialAttr != null && !materialAttr.isEmpty()) {
            List<String> attrValues = Arrays.asList(materialAttr.split(","));
            qFilters.add(new QFilter("entryentity.materialattr", "in", attrValues));
        }

        // Only the fields that sortEntriesByShortage needs are read: the ids that make up the
        // grouping keys, and the compressed daily data used to compute each entry's gap.
        String entityFields = "entryentity.id entryid, entryentity.product product, entryentity.prequireorg prequireorg, entryentity.material material, entryentity.requireorg requireorg, entryentity.dailydata_tag datatag";
        DataSet queryDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mrp_mpssupplyass", entityFields, qFilters.toArray(new QFilter[0]), null);
        // distinct drops rows that are identical in every selected field, so each entry id reaches
        // the sort only once.
        queryDs = queryDs.distinct();

        // 计算每个分录的排序权重并排序
        List<Object[]> entries = sortEntriesByShortage(queryDs);
        queryDs.close();

        // The batch data set carries nothing but the entry id; query reads it back under the name
        // "entryid".
        List<Field> fields = Collections.singletonList(new Field("entryid", DataType.LongType));
        RowMeta rowMeta = new RowMeta(fields.toArray(new Field[0]));

        Algo algo = Algo.create(this.getClass().getSimpleName() + "_BatchBy");
        DataSetBuilder dataSetBuilder = algo.createDataSetBuilder(rowMeta);

        // Rows are appended in sorted order, and the batches keep this order, so the report shows
        // entries ranked by shortage.
        for (Object[] entry : entries) {
            dataSetBuilder.append(new Object[]{entry[0]});
        }

        IReportBatchQueryInfo byBatchInfo = reportQueryParam.byBatchInfo();
        byBatchInfo.setCountPerBatch(BATCH_SIZE);
        return dataSetBuilder.build();
    }

    /**
     * Builds the rows for one batch, three per entry, in the order the batch rows arrive. An empty
     * batch gives an empty data set with the full column layout, and if no plan periods can be
     * built it throws before any data is read.
     */
    @SuppressWarnings("unchecked")
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        IReportBatchQueryInfo byBatchInfo = reportQueryParam.byBatchInfo();
        List<Row> currentBatchRows = byBatchInfo.getCurrentBatchRows();

        Set<Long> entryIdSet = new HashSet<>(BATCH_SIZE);
        // The set feeds the in-condition, and the list keeps the ranking from queryBatchBy,
        // because the database query below can return rows in any order.
        List<Long> orderedEntryIds = new ArrayList<>(BATCH_SIZE);

        for (Row row : currentBatchRows) {
            Long entryId = row.getLong("entryid");
            entryIdSet.add(entryId);
            orderedEntryIds.add(entryId);
        }

        FilterInfo filter = reportQueryParam.getFilter();
        DynamicObject runlog = filter.getDynamicObject("f_runlog");

        if (runlog == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择计划运算号。", "MPSSupplyAssQueryPlugin_0", "mmc-mrp-report"));
        }

        List<PlanPeriod> planPeriods = getPlanPeriods(reportQueryParam);

        if (planPeriods == null || planPeriods.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请先选择计划展示期和计划日期。", "MPSSupplyAssQueryPlugin_2", "mmc-mrp-report"));
        }

        boolean hasEndDate = false;
        String dataFieldTag = "dailydata_tag";

        if (entryIdSet.isEmpty()) {
            return buildEmptyDataSet(planPeriods);
        }

        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("runlog", "=", runlog.getPkValue()));
        qFilters.add(new QFilter("entryentity.id", "in", entryIdSet));

        // 查询关键字段及日级明细压缩 Tag
        String entityFields = "entryentity.id entryid,entryentity.product product,entryentity.prequireorg prequireorg,entryentity.requireorg requireorg,entryentity.material material,entryentity.materialattr materialattr,entryentity." + dataFieldTag + " datatag";

        Map<Long, List<Map<String, Object>>> entryDataMap = new LinkedHashMap<>(entryIdSet.size());

        String showData = filter.getString("f_showdata");

        // When the show-data filter is "A", entries with no negative shortage on any day are left
        // out, so a batch can yield fewer than three rows per id, or none at all.
        boolean onlyShortage = "A".equals(showData);

        DataSet queryDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mrp_mpssupplyass", entityFields, qFilters.toArray(new QFilter[0]), null);
        try {
            while (queryDs.hasNext()) {
                Row row = queryDs.next();
                Long entryId = row.getLong("entryid");
                Object product = row.get("product");
                Object prequireorg = row.get("prequireorg");
                Object requireorg = row.get("requireorg");
                Object material = row.get("material");
                String materialAttr = row.getString("materialattr");
                String datatag = row.getString("datatag");

                Map<Integer, PeriodData> dailyDataMap;
                try {
                    // Any decoding failure stops the whole report with an error asking for the run
                    // to be recalculated, whereas computeTotalGap treats the same failure as a
                    // zero gap.
                    dailyDataMap = ASSSparseCompactJsonUtils.decompress(datatag, hasEndDate);
                } catch (Exception e) {
                    throw new KDBizException(ResManager.loadKDString("数据解压异常，建议重新运算。", "MPSSupplyAssQueryPlugin_1", "mmc-mrp-report"));
                }

                BigDecimal totalDemand = BigDecimal.ZERO;
                BigDecimal totalSupply = BigDecimal.ZERO;

                for (PeriodData pd : dailyDataMap.values()) {
                    totalDemand = totalDemand.add(pd.getDemand() != null ? pd.getDemand() : BigDecimal.ZERO);
                    totalSupply = totalSupply.add(pd.getSupply() != null ? pd.getSupply() : BigDecimal.ZERO);
                }

                // The total gap is total supply minus total demand over all decoded days, so a
                // shortage shows as a negative number; for example, supply 80 and demand 100 give
                // -20.
                BigDecimal totalGap = totalSupply.subtract(totalDemand);

                // 仅显示异常时，跳过没有负缺口的分录
                if (onlyShortage) {
                    boolean hasNegative = dailyDataMap.values().stream().anyMatch(pd -> pd.getShortage() != null && pd.getShortage().compareTo(BigDecimal.ZERO) < 0);

                    if (!hasNegative) {
                        continue;
                    }
                }

                Map<String, Object> demandRow = buildBaseRow(product, prequireorg, requireorg, material, materialAttr, TYPE_DEMAND);
                demandRow.put("total", totalDemand);
                Map<String, Object> supplyRow = buildBaseRow(product, prequireorg, requireorg, material, materialAttr, TYPE_SUPPLY);
                supplyRow.put("total", totalSupply);
                Map<String, Object> gapRow = buildBaseRow(product, prequireorg, requireorg, material, materialAttr, TYPE_GAP);
                gapRow.put("total", totalGap);

                // Dates are formatted as yyyy-MM-dd and compared as strings. This only orders them
                // by time when the decoded day dates use the same form.
                SimpleDateFormat compareSdf = new SimpleDateFormat("yyyy-MM-dd");

                // Holds the last gap value seen, so that periods that are not summed by total can
                // carry it forward into later periods that have no daily data.
                BigDecimal runningShortage = BigDecimal.ZERO;

                for (int i = 0; i < planPeriods.size(); i++) {
                    PlanPeriod pp = planPeriods.get(i);
                    String startStr = compareSdf.format(pp.getStartDate());
                    String endStr = compareSdf.format(pp.getEndDate());

                    BigDecimal pDemand = BigDecimal.ZERO;
                    BigDecimal pSupply = BigDecimal.ZERO;
                    BigDecimal pShortage = BigDecimal.ZERO;
                    // Marks the day with the highest seq in this period; -1 means no day has
                    // fallen in the period yet.
                    int periodMaxSeq = -1;

                    // 按计划展示期聚合日级数据
                    for (PeriodData pd : dailyDataMap.values()) {
                        String date = pd.getDate();

                        // Period bounds are inclusive on both ends, and days with no date are
                        // never counted in any period.
                        if (date != null && date.compareTo(startStr) >= 0 && date.compareTo(endStr) <= 0) {
                            pDemand = pDemand.add(pd.getDemand() != null ? pd.getDemand() : BigDecimal.ZERO);
                            pSupply = pSupply.add(pd.getSupply() != null ? pd.getSupply() : BigDecimal.ZERO);

                            // The gap for a non-total period is the shortage recorded on its last
                            // day by seq, not a sum over the days.
                            if (pd.getSeq() > periodMaxSeq) {
                                periodMaxSeq = pd.getSeq();
                                pShortage = pd.getShortage() != null ? pd.getShortage() : BigDecimal.ZERO;
                            }
                        }
                    }

                    String colKey = DATE_COLUMN_PREFIX + (i + 1);
                    demandRow.put(colKey, pDemand);
                    supplyRow.put(colKey, pSupply);

                    // A total-type period shows supply minus demand for that period alone. Any
                    // other type shows the running shortage of the last day seen, in whatever
                    // period: for example, if period 1 ends at -4, period 2 has no days and
                    // period 3 ends at 2, the gap row reads -4, -4, 2.
                    // Periods before the first day with data show 0.
                    if (periodMaxSeq != -1) {
                        runningShortage = pShortage;
                    }
                    if (PlanPeriodShowTypeEnum.BY_TOTAL.getValue().equals(pp.getShowType())) {
                        gapRow.put(colKey, pSupply.subtract(pDemand));
                    } else {
                        gapRow.put(colKey, runningShortage);
                    }
                }

                List<Map<String, Object>> rows = new ArrayList<>(3);
                rows.add(demandRow);
                rows.add(supplyRow);
                rows.add(gapRow);
                // The map is keyed by entry id so that rows can be looked up in batch order below;
                // an entry skipped by the shortage filter has no key.
                entryDataMap.put(entryId, rows);
            }
        } finally {
            // The data set is closed in finally, so it is released even when decoding throws.
            queryDs.close();
        }

        List<Map<String, Object>> resultRows = new ArrayList<>(entryIdSet.size() * 3);

        // Walks the ids in their ranked order and skips any entry that produced no rows.
        for (Long entryId : orderedEntryIds) {
            List<Map<String, Object>> rows = entryDataMap.get(entryId);

            if (rows != null) {
                resultRows.addAll(rows);
            }
        }

        return buildResultDataSet(resultRows, planPeriods);

    }

    /**
     * Adds one decimal column per plan period after the base columns, captioned with the period
     * name. If there is no query parameter or filter it returns the base columns unchanged, and it
     * throws when no periods can be built.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        List<AbstractReportColumn> columnList = super.getColumns(columns);
        ReportQueryParam queryParam = this.getQueryParam();

        if (queryParam == null) {
            return columnList;
        }

        FilterInfo filter = queryParam.getFilter();

        if (filter == null) {
            return columnList;
        }

        List<PlanPeriod> planPeriods = getPlanPeriods(queryParam);

        if (planPeriods == null || planPeriods.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请先选择计划展示期和计划日期。", "MPSSupplyAssQueryPlugin_2", "mmc-mrp-report"));
        }

        for (int i = 0; i < planPeriods.size(); i++) {
            PlanPeriod pp = planPeriods.get(i);
            DecimalReportColumn reportColumn = new DecimalReportColumn();
            reportColumn.setFieldKey(DATE_COLUMN_PREFIX + (i + 1));
            reportColumn.setCaption(new LocaleString(pp.getName()));
            reportColumn.setFieldType("decimal");
            // Values keep up to ten decimal places, and with the zero-scale display setting on,
            // trailing zeros are not shown.
            reportColumn.setScale(10);
            reportColumn.setNoDisplayScaleZero(true);
            columnList.add(reportColumn);
        }

        return columnList;
    }

    // ====================================================================================
    // 业务辅助方法区 (按缺口降序排列供应需求实体)
    // ====================================================================================

    private List<Object[]> sortEntriesByShortage(DataSet ds) {
        // Each element holds the entry id, the product key, the entry's own shortage and the
        // material key, in that order; the comparator below reads them by index.
        List<Object[]> entries = new ArrayList<>(16);
        Map<String, BigDecimal> productShortageMap = new HashMap<>();
        while (ds.hasNext()) {
            Row row = ds.next();
            Object entryid = row.get("entryid");
            Object product = row.get("product");
            Object prequireorg = row.get("prequireorg");
            Object material = row.get("material");
            Object requireorg = row.get("requireorg");
            String datatag = row.getString("datatag");

            // Entries are grouped by product plus parent requiring organisation, and each entry is
            // also identified by its own material plus requiring organisation.
            String productKey = product + "#" + prequireorg;
            String materialKey = material + "#" + requireorg;

            BigDecimal totalGap = computeTotalGap(datatag);
            // Shortage is the size of a negative total gap and zero otherwise, so a gap of -30
            // gives 30 and a gap of +10 gives 0.
            BigDecimal shortageAmount = totalGap.compareTo(BigDecimal.ZERO) < 0
                    ? totalGap.negate()
                    : BigDecimal.ZERO;

            entries.add(new Object[]{entryid, productKey, shortageAmount, materialKey});
            // Adds up the shortage of every entry that has the same product key, which gives the
            // group total used as the first sort key.
            productShortageMap.merge(productKey, shortageAmount, BigDecimal::add);
        }

        // Entries in the group with the larger total shortage come first; for example, a group
        // totalling 10 comes before one totalling 8 (5 plus 3). Next comes the entry whose
        // material key equals its product key, and then entries by their own shortage, largest
        // first. Because List.sort is stable, entries that compare equal keep the order in which
        // the query returned them.
        entries.sort((e1, e2) -> {
            BigDecimal ps1 = productShortageMap.get((String) e1[1]);
            BigDecimal ps2 = productShortageMap.get((String) e2[1]);
            int cmp = ps2.compareTo(ps1);
            if (cmp != 0) return cmp;

            boolean isSelf1 = ((String) e1[1]).equals(e1[3]);
            boolean isSelf2 = ((String) e2[1]).equals(e2[3]);
            if (isSelf1 && !isSelf2) return -1;
            if (!isSelf1 && isSelf2) return 1;

            BigDecimal ms1 = (BigDecimal) e1[2];
            BigDecimal ms2 = (BigDecimal) e2[2];
            return ms2.compareTo(ms1);
        });

        return entries;
    }

    /**
     * Decodes one entry's daily data and returns total supply minus total demand, counting null
     * quantities as zero. A null or empty tag, or any decoding error, gives zero, which ranks the
     * entry as having no shortage.
     */
    private BigDecimal computeTotalGap(String datatag) {
        if (datatag == null || datatag.isEmpty()) return BigDecimal.ZERO;
        try {
            Map<Integer, PeriodData> dailyDataMap = ASSSparseCompactJsonUtils.decompress(datatag, false);
            BigDecimal totalDemand = BigDecimal.ZERO;
            BigDecimal totalSupply = BigDecimal.ZERO;
            for (PeriodData pd : dailyDataMap.values()) {
                totalDemand = totalDemand.add(pd.getDemand() != null ? pd.getDemand() : BigDecimal.ZERO);
                totalSupply = totalSupply.add(pd.getSupply() != null ? pd.getSupply() : BigDecimal.ZERO);
            }
            return totalSupply.subtract(totalDemand);
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Creates the shared key columns for one report row, tagged with its row type; query then adds
     * the total and period values. A LinkedHashMap keeps the keys in insertion order.
     */
    private Map<String, Object> buildBaseRow(Object product, Object prequireorg, Object requireorg, Object material, String materialattr, String type) {
        Map<String, Object> row = new LinkedHashMap<>(16);
        row.put("product", product);
        row.put("prequireorg", prequireorg);
        row.put("requireorg", requireorg);
        row.put("material", material);
        row.put("materialattr", materialattr);
        row.put("type", type);
        return row;
    }

    /**
     * Defines the output layout: seven fixed columns, then one period_N column for each plan
     * period. It is used for both full and empty results, so the layout never depends on whether
     * rows were found.
     */
    private List<Field> buildFieldList(List<PlanPeriod> planPeriods) {
        List<Field> fields = new ArrayList<>(16);
        fields.add(new Field("product", DataType.LongType));
        fields.add(new Field("prequireorg", DataType.LongType));
        fields.add(new Field("requireorg", DataType.LongType));
        fields.add(new Field("material", DataType.LongType));
        fields.add(new Field("materialattr", DataType.StringType));
        fields.add(new Field("type", DataType.StringType));
        fields.add(new Field("total", DataType.BigDecimalType));

        for (int i = 0; i < planPeriods.size(); i++) {
            fields.add(new Field(DATE_COLUMN_PREFIX + (i + 1), DataType.BigDecimalType));
        }

        return fields;
    }

    /**
     * Copies each row map into an array in field order; any field missing from a map, such as a
     * period column that was never set, becomes null.
     */
    private DataSet buildResultDataSet(List<Map<String, Object>> resultRows, List<PlanPeriod> planPeriods) {
        if (resultRows.isEmpty()) {
            return buildEmptyDataSet(planPeriods);
        }

        List<Field> fields = buildFieldList(planPeriods);
        RowMeta rowMeta = new RowMeta(fields.toArray(new Field[0]));
        String[] fieldNames = rowMeta.getFieldNames();

        Algo algo = Algo.create(this.getClass().getSimpleName());
        DataSetBuilder dataSetBuilder = algo.createDataSetBuilder(rowMeta);

        for (Map<String, Object> rowMap : resultRows) {
            Object[] rowData = new Object[fieldNames.length];
            for (int i = 0; i < fieldNames.length; i++) {
                rowData[i] = rowMap.get(fieldNames[i]);
            }
            dataSetBuilder.append(rowData);
        }

        return dataSetBuilder.build();
    }

    /**
     * Returns a data set with the full period layout and no rows, so the grid still matches the
     * columns from getColumns.
     */
    private DataSet buildEmptyDataSet(List<PlanPeriod> planPeriods) {
        List<Field> fields = buildFieldList(planPeriods);
        RowMeta rowMeta = new RowMeta(fields.toArray(new Field[0]));
        Algo algo = Algo.create(this.getClass().getSimpleName());
        DataSetBuilder dataSetBuilder = algo.createDataSetBuilder(rowMeta);
        return dataSetBuilder.build();
    }

    /**
     * Builds the plan periods from the outlook and plan date filters. It returns null when the
     * filter, either of those values, or the period list is missing or empty, and callers turn
     * that into an error. When the helper reports failure it throws, using the helper's message or
     * a default one.
     */
    private List<PlanPeriod> getPlanPeriods(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        if (filter == null) {
            return null;
        }

        DynamicObject outlook = filter.getDynamicObject(F_OUTLOOK);
        Date planDate = filter.getDate(F_PLANDATE);

        if (outlook == null || planDate == null) {
            return null;
        }

        // The helper returns a map; only the "success", "msg" and "planPeriods" keys are read
        // here.
        Map<String, Object> result = PlanPeriodHelper.buildPlanPeriods(outlook.getPkValue(), planDate);
        if (result == null || !Boolean.TRUE.equals(result.get("success"))) {
            String msg = result != null ? (String) result.get("msg") : null;
            if (msg == null || msg.isEmpty()) {
                msg = ResManager.loadKDString("计划展示期数据获取失败，建议重新查询。", "MPSSupplyAssQueryPlugin_3", "mmc-mrp-report");
            }
            throw new KDBizException(msg);
        }

        @SuppressWarnings("unchecked")
        List<PlanPeriod> periods = (List<PlanPeriod>) result.get("planPeriods");
        if (periods == null || periods.isEmpty()) {
            return null;
        }

        return periods;
    }
}
