/*
 * Reshapes grouped project rows into a fixed-width report row, one per input row, for a layout of
 * 67 fields. The constructor builds the output layout once: eight leading columns, then 9 month
 * and 50 week string columns. reduce copies the leading columns by name, including bomused as a
 * BigDecimal. It then decodes monthqtys and weekqtys from JSON and writes exactly 9 month values
 * and 50 week values into fixed positions.
 */
package kd.mmc.mrp.report.ass;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * 项目配套齐套分析表Map
 */
public class ProjectAssShortnRptXMapFunction extends GroupReduceFunction implements Serializable {

    static final long serialVersionUID = 7454268759941395411L;

    private static final String KEY_DATA_TYPE    =   "type";
    private static final String KEY_DATA_INVENTORY ="inventory";
    public static final String KEY_DATA_SHORTAGEMATERIAL = "shortagematerial";

    /**
     * Built once in the constructor and shared by getResultRowMeta and reduce; field order decides
     * the indices the loops write to.
     */
    private final RowMeta rowMeta;

    /**
     * Index of month1: the eight leading columns take indices 0–7.
     */
    static final int COUNT = 8;  //从第八列开始赋值给月和周数据

    public ProjectAssShortnRptXMapFunction(){
        this.rowMeta = buildRowMeta();
    }

    private RowMeta buildRowMeta() {
        List<Field> fieldList=new ArrayList<>(160);

        fieldList.add(new Field("requireorg",DataType.LongType));
        fieldList.add(new Field("producthierarchy",DataType.LongType));
        fieldList.add(new Field("project",DataType.LongType));
        fieldList.add(new Field("productline",DataType.LongType));
        fieldList.add(new Field("requirematerial",DataType.LongType));
        fieldList.add(new Field("stockmaterial",DataType.LongType));
        fieldList.add(new Field("type",DataType.StringType));
        fieldList.add(new Field("bomused",DataType.BigDecimalType));

        // Nine month columns fill indices 8–16 and fifty week columns fill 17–66.
        for(int i=0;i<9;i++){
            fieldList.add(new Field("month"+(i+1),DataType.StringType));
        }

        for(int i=0;i<50;i++){
            fieldList.add(new Field("week"+(i+1),DataType.StringType));
        }

        return new RowMeta(fieldList.toArray(new Field[0]));
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        Iterator<RowX> iterator=iterable.iterator();

        // Source column positions are read from the inherited sourceRowMeta once per group; each
        // name, including the two JSON columns, must be present.
        int requireorgSRIndex=sourceRowMeta.getFieldIndex("requireorg");
        int producthierarchySRIndex=sourceRowMeta.getFieldIndex("producthierarchy");
        int projectSRIndex=sourceRowMeta.getFieldIndex("project");
        int productlineSRIndex=sourceRowMeta.getFieldIndex("productline");
        int requirematerialSRIndex=sourceRowMeta.getFieldIndex("requirematerial");
        int stockmaterialSRIndex=sourceRowMeta.getFieldIndex("stockmaterial");
        int typeSRIndex=sourceRowMeta.getFieldIndex("type");
        int monthqtysSRIndex=sourceRowMeta.getFieldIndex("monthqtys");
        int weekqtysSRIndex=sourceRowMeta.getFieldIndex("weekqtys");
        int bomUsedSRIndex = sourceRowMeta.getFieldIndex("bomused");

        // Output positions for the leading columns only; period slots are derived from COUNT.
        int requireorgIndex=rowMeta.getFieldIndex("requireorg");
        int producthierarchyIndex=rowMeta.getFieldIndex("producthierarchy");
        int projectIndex=rowMeta.getFieldIndex("project");
        int productlineIndex=rowMeta.getFieldIndex("productline");
        int requirematerialIndex=rowMeta.getFieldIndex("requirematerial");
        int stockmaterialIndex=rowMeta.getFieldIndex("stockmaterial");
        int typeIndex=rowMeta.getFieldIndex("type");
        int bomUsedIndex = rowMeta.getFieldIndex("bomused");

        while (iterator.hasNext()){
            Object[] data = new Object[rowMeta.getFieldCount()];

            RowX row=iterator.next();
            data[requireorgIndex] = row.getLong(requireorgSRIndex);
            data[producthierarchyIndex] = row.getLong(producthierarchySRIndex);
            data[projectIndex] = row.getLong(projectSRIndex);
            data[productlineIndex] = row.getLong(productlineSRIndex);
            data[requirematerialIndex] = row.getLong(requirematerialSRIndex);
            data[stockmaterialIndex] = row.getLong(stockmaterialSRIndex);
            data[typeIndex] = row.getString(typeSRIndex);
            data[bomUsedIndex] = row.getBigDecimal(bomUsedSRIndex);
            String monthqtys=row.getString(monthqtysSRIndex);
            String weekQtys=row.getString(weekqtysSRIndex);


            // Both strings are decoded for every row; there is no null check, so a value that
            // decodes to null makes the copy loops below throw.
            List<String> monthqtyList = SerializationUtils.fromJsonString(monthqtys, List.class);
            List<String> weekQtyList = SerializationUtils.fromJsonString(weekQtys, List.class);

            int monthi = 0;
            int weeki = 0;
            // Always copies exactly 9 month values into indices 8–16. The list must hold at least
            // 9 entries or get throws; any extra entries are ignored.
            for(int i= COUNT; i < COUNT+9; i++){
                data[i] = monthqtyList.get(monthi);
                monthi++;
            }


            // Always copies exactly 50 week values into indices 17–66, independent of how many
            // months the list held. Fewer than 50 entries throws; extras are dropped.
            for(int i= COUNT+9; i < COUNT+9+50; i++){
                data[i] = weekQtyList.get(weeki);
                weeki++;
            }

            // Each input row yields exactly one output row, so the group is reshaped row by row
            // and never aggregated.
            collector.collect(new RowX(data));

        }
    }
}
