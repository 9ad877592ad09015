/*
 * Reshapes grouped project rows into a fixed report layout of 68 fields, producing one output row
 * per input row. The constructor builds that layout once. It has nine leading columns, among them
 * inventory, shortagematerial and incrementtype, followed by 9 month and 50 week string columns.
 * reduce copies the leading columns by name. It then decodes the monthqtys and weekqtys JSON
 * arrays and writes exactly 9 and 50 values into fixed positions after index COUNT.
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
 *项目物料齐套叠层表Map操作
 */
public class ProjectKittingnRptXMapFunction extends GroupReduceFunction implements Serializable {

    static final long serialVersionUID = 7454268759941396643L;

    private static final String KEY_DATA_TYPE    =   "type";
    private static final String KEY_DATA_INVENTORY ="inventory";
    public static final String KEY_DATA_SHORTAGEMATERIAL = "shortagematerial";

    /**
     * Created once by the constructor and returned by getResultRowMeta; reduce sizes each output
     * array from it and the loops depend on its field order.
     */
    private final RowMeta rowMeta;

    /**
     * Index of month1: nine leading columns occupy indices 0–8.
     */
    static final int COUNT = 9;  //从第九列开始赋值给月和周数据

    public ProjectKittingnRptXMapFunction(){
        this.rowMeta = buildRowMeta();
    }

    private RowMeta buildRowMeta() {
        List<Field> fieldList=new ArrayList<>(160);

        fieldList.add(new Field("requireorg",DataType.LongType));
        fieldList.add(new Field("producthierarchy",DataType.LongType));
        fieldList.add(new Field("project",DataType.LongType));
        fieldList.add(new Field("productline",DataType.LongType));
        fieldList.add(new Field("requirematerial",DataType.LongType));
        fieldList.add(new Field("inventory",DataType.BigDecimalType));
        fieldList.add(new Field("shortagematerial",DataType.StringType));
        fieldList.add(new Field("incrementtype",DataType.StringType));
        fieldList.add(new Field("type",DataType.StringType));

        // Month columns are indices 9–17 and week columns are 18–67.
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

        // Looked up once per group in the inherited sourceRowMeta; the incoming rows must contain
        // every name listed here, incrementtype included.
        int requireorgSRIndex=sourceRowMeta.getFieldIndex("requireorg");
        int producthierarchySRIndex=sourceRowMeta.getFieldIndex("producthierarchy");
        int projectSRIndex=sourceRowMeta.getFieldIndex("project");
        int productlineSRIndex=sourceRowMeta.getFieldIndex("productline");
        int requirematerialSRIndex=sourceRowMeta.getFieldIndex("requirematerial");
        int inventorySRIndex=sourceRowMeta.getFieldIndex("inventory");
        int shortagematerialSRIndex=sourceRowMeta.getFieldIndex("shortagematerial");
        int typeSRIndex=sourceRowMeta.getFieldIndex("type");
        int monthqtysSRIndex=sourceRowMeta.getFieldIndex("monthqtys");
        int weekqtysSRIndex=sourceRowMeta.getFieldIndex("weekqtys");
        int incrementtypeSRIndex=sourceRowMeta.getFieldIndex("incrementtype");

        // Only leading columns are found by name; month and week slots are located by offset from
        // COUNT.
        int requireorgIndex=rowMeta.getFieldIndex("requireorg");
        int producthierarchyIndex=rowMeta.getFieldIndex("producthierarchy");
        int projectIndex=rowMeta.getFieldIndex("project");
        int productlineIndex=rowMeta.getFieldIndex("productline");
        int requirematerialIndex=rowMeta.getFieldIndex("requirematerial");
        int inventoryIndex=rowMeta.getFieldIndex("inventory");
        int shortagematerialIndex=rowMeta.getFieldIndex("shortagematerial");
        int typeIndex=rowMeta.getFieldIndex("type");
        int incrementtypeIndex=rowMeta.getFieldIndex("incrementtype");

        while (iterator.hasNext()){
            // A new array for every row, so no value carries over from the previous row.
            Object[] data = new Object[rowMeta.getFieldCount()];
            RowX row=iterator.next();
            data[requireorgIndex] = row.getLong(requireorgSRIndex);
            data[producthierarchyIndex] = row.getLong(producthierarchySRIndex);
            data[projectIndex] = row.getLong(projectSRIndex);
            data[productlineIndex] = row.getLong(productlineSRIndex);
            data[requirematerialIndex] = row.getLong(requirematerialSRIndex);
            // The inventory amount keeps its BigDecimal form, matching the BigDecimalType field in
            // the layout.
            data[inventoryIndex] = row.getBigDecimal(inventorySRIndex);
            data[shortagematerialIndex] = row.getString(shortagematerialSRIndex);
            data[typeIndex] = row.getString(typeSRIndex);
            data[incrementtypeIndex] = row.getString(incrementtypeSRIndex);
            String monthqtys=row.getString(monthqtysSRIndex);
            String weekQtys=row.getString(weekqtysSRIndex);


            // Both lists are decoded for every row without a null check; a value that decodes to
            // null causes a NullPointerException in the loops below.
            List<String> monthqtyList = SerializationUtils.fromJsonString(monthqtys, List.class);
            List<String> weekQtyList = SerializationUtils.fromJsonString(weekQtys, List.class);

            int monthi = 0;
            int weeki = 0;
            // Copies exactly 9 month values into indices 9–17; a list shorter than 9 makes get
            // throw, and extra entries are ignored.
            for(int i= COUNT; i < COUNT+9; i++){
                data[i] = monthqtyList.get(monthi);
                monthi++;
            }


            // Copies exactly 50 week values into indices 18–67, starting at a fixed position
            // however long the month list was; fewer than 50 entries throws.
            for(int i= COUNT+9; i < COUNT+9+50; i++){
                data[i] = weekQtyList.get(weeki);
                weeki++;
            }

            // Emits one output row per input row; rows within a group are not combined.
            collector.collect(new RowX(data));
        }
    }
}
