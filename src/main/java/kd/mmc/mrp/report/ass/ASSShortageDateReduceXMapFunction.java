/*
 * Pivots grouped rows that hold serialized per-date quantity arrays into wide report rows, with
 * one BigDecimal column per displayed day or week. The constructor builds the output RowMeta once
 * from the daily and weekly column lists. reduce then decodes each input row's five arrays and
 * maps every date to its daily column or, failing that, to its week's Monday column. Each quantity
 * goes to fillData, which writes one of four row buffers tagged A to D. The data-type filter picks
 * which buffers are filled and emitted, and the shortage-only flag drops input rows with no
 * negative shortage quantity.
 */
package kd.mmc.mrp.report.ass;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.mmc.mrp.common.util.DateUtils;
import kd.mmc.mrp.common.util.DoubleArrayBinarySerializer;

public class ASSShortageDateReduceXMapFunction extends GroupReduceFunction {

    /**
     * Comma-separated codes among A, B, C and D; null is stored as empty, which selects all four.
     */
    private final String dataTypeFilter;

    /**
     * When true, reduce emits nothing for an input row unless at least one of its shortage
     * quantities is below zero.
     */
    private final boolean onlyShortageFilter;

    /**
     * Read under the keys "showDailyColumns" and "showWeekColumns"; each entry is a date string
     * turned into a column key by parseDateFieldKey.
     */
    private final Map<String, List<String>> showDateColumnMap;

    private final RowMeta rowMeta;

    private static final String KEY_DATA_TYPE = "datatype";

    /**
     * showDateColumnMap must be assigned before buildRowMeta runs, because buildRowMeta reads the
     * field; the resulting layout stays fixed for the life of the function.
     */
    public ASSShortageDateReduceXMapFunction(String dataTypeFilter, boolean onlyShortageFilter, Map<String, List<String>> showDateColumnMap) {
        this.dataTypeFilter = dataTypeFilter == null ? "" : dataTypeFilter;
        this.onlyShortageFilter = onlyShortageFilter;
        this.showDateColumnMap=showDateColumnMap;
        this.rowMeta = buildRowMeta();
    }

    /**
     * The layout is the three fixed fields at indexes 0 to 2, then the daily columns, then the
     * weekly columns. With a null or empty map only the fixed fields exist, so every date lookup
     * misses and only header fields get written.
     */
    private RowMeta buildRowMeta() {
        List<Field> fieldList = new ArrayList<>(160);
        fieldList.add(new Field("assentryid", DataType.LongType));
        fieldList.add(new Field("datatype", DataType.StringType));
        fieldList.add(new Field("isShortage", DataType.BooleanType));
        if(showDateColumnMap != null && !showDateColumnMap.isEmpty()){
           List<String> dailyColumns = showDateColumnMap.get("showDailyColumns");
           if(dailyColumns !=null && !dailyColumns.isEmpty()){
               for(String dateStr : dailyColumns){
                   String dateFieldKey = ASSShortageDetailRptNewQuery.parseDateFieldKey(dateStr);
                   Field field = new Field(dateFieldKey, DataType.BigDecimalType);
                   fieldList.add(field);
               }
           }
           List<String> weekColumns = showDateColumnMap.get("showWeekColumns");
            if(weekColumns !=null && !weekColumns.isEmpty()){
                for(String dateStr : weekColumns){
                    String dateFieldKey = ASSShortageDetailRptNewQuery.parseDateFieldKey(dateStr);
                    Field field = new Field(dateFieldKey, DataType.BigDecimalType);
                    fieldList.add(field);
                }
            }
        }
        return new RowMeta(fieldList.toArray(new Field[0]));
    }

    /**
     * Header fields are written on every call, even when the date has no column, so a buffer
     * carries entry id, type and flag as soon as one date has been seen.
     */
    private void fillData(Object[] rowData, Long entryId, String dataType, boolean isShortage, int dateIndex, BigDecimal qty, boolean showDataByDay){
        int entryIdIndex = rowMeta.getFieldIndex("assentryid");
        rowData[entryIdIndex] = entryId;
        int dataTypeIndex = rowMeta.getFieldIndex("datatype");
        rowData[dataTypeIndex] = dataType;
        int isShortageIndex = rowMeta.getFieldIndex("isShortage");
        rowData[isShortageIndex] = isShortage;
        // -1 means neither the day nor its week's Monday has a column, so the quantity is dropped.
        if(dateIndex == -1){
            return;
        }
        // In week columns A, B and C are summed: A with 5 on Tuesday and 3 on Thursday of a shown
        // week gives 8 in the Monday column. D, and every daily column, is overwritten, so a
        // week's D cell keeps the last shortage value seen in that week.
        if(!showDataByDay && !"D".equals(dataType)) {
            // 周聚合：累加
            BigDecimal weekQty = (BigDecimal) rowData[dateIndex];
            weekQty = weekQty == null ? BigDecimal.ZERO : weekQty;
            weekQty = weekQty.add(qty);
            rowData[dateIndex] = weekQty;
        } else {
            rowData[dateIndex] = qty;
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // Input column positions are resolved once per group from the source layout.
        int crequireqtytxtIndex = sourceRowMeta.getFieldIndex("crequireqtytxt");
        int cincreqtytxtIndex = sourceRowMeta.getFieldIndex("cincreqtytxt");
        int cconfirmqtytxtIndex = sourceRowMeta.getFieldIndex("cconfirmqtytxt");
        int cshortageqtytxtIndex = sourceRowMeta.getFieldIndex("cshortageqtytxt");
        int entryIdIndex = sourceRowMeta.getFieldIndex("assentryid");
        int datetxtIndex = sourceRowMeta.getFieldIndex("datetxt");
        Iterator<RowX> iterator = iterable.iterator();
        while (iterator.hasNext()){
            RowX rowX = iterator.next();
            // The buffers are sized to the output layout and created per input row (one entry),
            // so one entry's values and week sums never show in another entry's rows.
            Object[] requireData = new Object[rowMeta.getFieldCount()];
            Object[] incrementalData = new Object[rowMeta.getFieldCount()];
            Object[] confirmData = new Object[rowMeta.getFieldCount()];
            Object[] shortageData = new Object[rowMeta.getFieldCount()];

            Long entryId = rowX.getLong(entryIdIndex);
            String crequireqtytxt = rowX.getString(crequireqtytxtIndex);
            String cincreqtytxt = rowX.getString(cincreqtytxtIndex);
            String cconfirmqtytxt = rowX.getString(cconfirmqtytxtIndex);
            String cshortageqtytxt = rowX.getString(cshortageqtytxtIndex);
            String datetxt = rowX.getString(datetxtIndex);

            // Example: "A,D" yields {A, D}, while an empty filter yields an empty set, which means
            // all four types.
            Set<String> dataTypeSet = Arrays.stream(dataTypeFilter.split(",")).collect(Collectors.toSet());
            dataTypeSet.remove("");
            dataTypeSet.remove(" ");
            // Becomes true at the first negative shortage quantity and stays true for the rest of
            // this row. Each fillData call records the flag as it stands at that date, so the last
            // call leaves the row's final value.
            boolean isShortage = false;
            try {
                // An IOException from any of the five decodes aborts the whole reduce through the
                // catch below.
                double[] crequireqtys = DoubleArrayBinarySerializer.deserialize(crequireqtytxt);
                double[] cinrequireqtys = DoubleArrayBinarySerializer.deserialize(cincreqtytxt);
                double[] cconfirmqtys = DoubleArrayBinarySerializer.deserialize(cconfirmqtytxt);
                double[] cshortageqtys = DoubleArrayBinarySerializer.deserialize(cshortageqtytxt);
                double[] dates = DoubleArrayBinarySerializer.deserialize(datetxt);

                // The dates array drives the loop, so the four quantity arrays must be at least as
                // long; each date is epoch milliseconds truncated to long.
                for(int i = 0; i < dates.length; i++){
                    long date = (long)dates[i];
                    BigDecimal requireQty = BigDecimal.valueOf(crequireqtys[i]);
                    BigDecimal inrequireQty = BigDecimal.valueOf(cinrequireqtys[i]);
                    BigDecimal confirmQty = BigDecimal.valueOf(cconfirmqtys[i]);
                    BigDecimal shortageQty = BigDecimal.valueOf(cshortageqtys[i]);

                    Date fieldDate = new Date(date);
                    if(BigDecimal.ZERO.compareTo(shortageQty) > 0){
                        isShortage = true;
                    }
                    String dateStr = DateUtils.formatDate(fieldDate);
                    String dateFieldKey = ASSShortageDetailRptNewQuery.parseDateFieldKey(dateStr);
                    // The false argument makes a missing key return -1 instead of failing, which
                    // the weekly fallback relies on.
                    int dateIndex = rowMeta.getFieldIndex(dateFieldKey, false);
                    boolean showDataByDay = true;
                    if(dateIndex==-1){
                        // No daily column for this date: fall back to the column of its week's Monday
                        fieldDate = DateUtils.getMondayDateOfWeek(fieldDate);
                        dateStr = DateUtils.formatDate(fieldDate);
                        dateFieldKey = ASSShortageDetailRptNewQuery.parseDateFieldKey(dateStr);
                        dateIndex = rowMeta.getFieldIndex(dateFieldKey, false);
                        // Weekly accumulation applies only when the Monday column exists;
                        // otherwise dateIndex stays -1 and showDataByDay stays true.
                        if(dateIndex!=-1){
                            showDataByDay= false;
                        }
                    }
                    if (dataTypeSet.isEmpty() || dataTypeSet.contains("A")) {
                        fillData(requireData, entryId, "A", isShortage, dateIndex, requireQty, showDataByDay);
                    }
                    if (dataTypeSet.isEmpty() || dataTypeSet.contains("B")) {
                        fillData(incrementalData, entryId, "B", isShortage, dateIndex, inrequireQty, showDataByDay);
                    }
                    if (dataTypeSet.isEmpty() || dataTypeSet.contains("C")) {
                        fillData(confirmData, entryId, "C", isShortage, dateIndex, confirmQty, showDataByDay);
                    }
                    if (dataTypeSet.isEmpty() || dataTypeSet.contains("D")) {
                        fillData(shortageData, entryId, "D", isShortage, dateIndex, shortageQty, showDataByDay);
                    }
                }
                // Checked after all dates so the flag covers the whole input row.
                if(onlyShortageFilter && !isShortage){
                    continue;
                }
                // Emits one row per selected type, each wrapping this entry's buffer array.
                if (dataTypeSet.isEmpty() || dataTypeSet.contains("A")) {
                    collector.collect(new RowX(requireData));
                }
                if (dataTypeSet.isEmpty() || dataTypeSet.contains("B")) {
                    collector.collect(new RowX(incrementalData));
                }
                if (dataTypeSet.isEmpty() || dataTypeSet.contains("C")) {
                    collector.collect(new RowX(confirmData));
                }
                if (dataTypeSet.isEmpty() || dataTypeSet.contains("D")) {
                    collector.collect(new RowX(shortageData));
                }
            } catch (IOException e) {
                // Turns a decode failure into a business exception with a localized message,
                // ending the processing of the group.
                throw new KDBizException(ResManager.loadKDString("执行失败，请检查欠料评估汇总底表数据是否正确。", "ASSShortageImportNewPlugin_1", "mmc-mrp-report", new Object[0]));
            }
        }
    }

}
