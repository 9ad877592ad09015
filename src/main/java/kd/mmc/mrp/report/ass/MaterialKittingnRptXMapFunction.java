/*
 * Turns grouped input rows into a wide report layout, emitting one output row per input row. The
 * constructor fixes a layout of nine leading columns: identifiers, an inventory amount, the
 * shortagematerial text and type. These are followed by 18 month and 90 week string columns.
 * reduce copies the leading columns by name. It then decodes the JSON arrays held in monthqtys and
 * weekqtys and writes their values position by position, starting at index COUNT.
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
 *物料齐套叠层表Map操作
 */
public class MaterialKittingnRptXMapFunction extends GroupReduceFunction  implements Serializable {

    static final long serialVersionUID = 7454268759941396643L;

    /**
     * Used both when building the output layout and when finding the source column, so the two
     * names always match.
     */
    public static final String KEY_DATA_SHORTAGEMATERIAL = "shortagematerial";

    /**
     * Created once in the constructor, shared by getResultRowMeta and every reduce call; the
     * positions of its fields are what COUNT and the loops below rely on.
     */
    private final RowMeta rowMeta;

    /**
     * First month slot: indices 0–8 hold the nine leading columns, so month1 is at index 9.
     */
    static final int COUNT = 9;  //从第九列开始赋值给月和周数据

    public MaterialKittingnRptXMapFunction(){
        this.rowMeta = buildRowMeta();
    }

    private RowMeta buildRowMeta() {
        List<Field> fieldList=new ArrayList<>(160);

        fieldList.add(new Field("requireorg",DataType.LongType));
        fieldList.add(new Field("productline",DataType.LongType));
        fieldList.add(new Field("productfamily",DataType.LongType));
        fieldList.add(new Field("productseries",DataType.LongType));
        fieldList.add(new Field("productmodel",DataType.LongType));
        fieldList.add(new Field("material",DataType.LongType));
        fieldList.add(new Field("inventory",DataType.BigDecimalType));
        fieldList.add(new Field(KEY_DATA_SHORTAGEMATERIAL,DataType.StringType));
        fieldList.add(new Field("type",DataType.StringType));

        // Month columns take indices 9–26 and week columns 27–116, for 117 fields in total.
        for(int i=0;i<18;i++){
            fieldList.add(new Field("month"+(i+1),DataType.StringType));
        }

        for(int i=0;i<90;i++){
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

        // Source indices are resolved from the inherited sourceRowMeta once per group, not once
        // per row; every listed name must exist in the incoming rows.
        int requireorgSRIndex=sourceRowMeta.getFieldIndex("requireorg");
        int productlineSRIndex=sourceRowMeta.getFieldIndex("productline");
        int productfamilySRIndex=sourceRowMeta.getFieldIndex("productfamily");
        int productseriesSRIndex=sourceRowMeta.getFieldIndex("productseries");
        int productmodelSRIndex=sourceRowMeta.getFieldIndex("productmodel");
        int materialSRIndex=sourceRowMeta.getFieldIndex("material");
        int inventorySRIndex=sourceRowMeta.getFieldIndex("inventory");
        int shortagematerialSRIndex=sourceRowMeta.getFieldIndex(KEY_DATA_SHORTAGEMATERIAL);
        int typeSRIndex=sourceRowMeta.getFieldIndex("type");
        int monthqtysSRIndex=sourceRowMeta.getFieldIndex("monthqtys");
        int weekqtysSRIndex=sourceRowMeta.getFieldIndex("weekqtys");


        // Only leading columns are located by name; the period columns are reached by offset from
        // COUNT.
        int requireorgIndex=rowMeta.getFieldIndex("requireorg");
        int productlineIndex=rowMeta.getFieldIndex("productline");
        int productfamilyIndex=rowMeta.getFieldIndex("productfamily");
        int productseriesIndex=rowMeta.getFieldIndex("productseries");
        int productmodelIndex=rowMeta.getFieldIndex("productmodel");
        int materialIndex=rowMeta.getFieldIndex("material");
        int inventoryIndex=rowMeta.getFieldIndex("inventory");
        int shortagematerialIndex=rowMeta.getFieldIndex(KEY_DATA_SHORTAGEMATERIAL);
        int typeIndex=rowMeta.getFieldIndex("type");


        while (iterator.hasNext()){
            // Allocated per row, so slots the decoded lists don't reach remain null instead of
            // holding values from an earlier row.
            Object[] data = new Object[rowMeta.getFieldCount()];
            RowX row=iterator.next();

            data[requireorgIndex] = row.getLong(requireorgSRIndex);
            data[productlineIndex] = row.getLong(productlineSRIndex);
            data[productfamilyIndex] = row.getLong(productfamilySRIndex);
            data[productseriesIndex] = row.getLong(productseriesSRIndex);
            data[materialIndex] = row.getLong(materialSRIndex);
            // The inventory amount is carried over as a BigDecimal, matching its BigDecimalType
            // field in the layout.
            data[inventoryIndex] = row.getBigDecimal(inventorySRIndex);
            data[shortagematerialIndex] = row.getString(shortagematerialSRIndex);
            data[typeIndex] = row.getString(typeSRIndex);
            data[productmodelIndex] = row.getLong(productmodelSRIndex);
            String monthqtys=row.getString(monthqtysSRIndex);
            String weekQtys=row.getString(weekqtysSRIndex);

            // Decodes the JSON array text into a list; when it yields null, all month and week
            // slots stay null because the week step is nested inside this check.
            List<String> monthqtyList = SerializationUtils.fromJsonString(monthqtys, List.class);

            if(monthqtyList != null){
                int monthcount = monthqtyList.size();
                int monthi = 0;

                // Writes the months in list order from index 9; a full list of 18 ends at index
                // 26. More than 108 month and week values combined would go past the 117-slot
                // array and throw.
                for(int i= COUNT; i < monthcount+COUNT; i++){
                    data[i] = monthqtyList.get(monthi);
                    monthi++;
                }

                List<String> weekQtyList = SerializationUtils.fromJsonString(weekQtys, List.class);

                if(weekQtyList != null){
                    int weekcount = weekQtyList.size();
                    int weeki = 0;

                    // Week values start right after the last month filled. With 18 months they
                    // begin at 27 (week1); with 6 months they begin at index 15, a column named
                    // month7.
                    for(int i = monthcount+COUNT; i < monthcount+COUNT+weekcount; i++){
                        data[i] = weekQtyList.get(weeki);
                        weeki++;
                    }
                }
            }

            // One output row per input row; nothing is summed or merged across the group.
            collector.collect(new RowX(data));
        }
    }
}
