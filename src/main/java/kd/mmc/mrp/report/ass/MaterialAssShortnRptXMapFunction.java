/*
 * Reshapes grouped rows into a fixed, wide report layout, one output row per input row. The
 * constructor builds the output layout once. getResultRowMeta exposes that layout, and reduce
 * fills it. For each row, reduce copies the seven identifier columns and the type column by name.
 * It then decodes two JSON array strings, monthqtys and weekqtys, and spreads their values across
 * positional month and week columns that start at index COUNT.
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
 * 配套齐套分析表Map操作
 */
public class MaterialAssShortnRptXMapFunction extends GroupReduceFunction implements Serializable {

    static final long serialVersionUID = 7454268759941395411L;

    private static final String KEY_DATA_TYPE    =   "type";
    private static final String KEY_DATA_INVENTORY ="inventory";
    public static final String KEY_DATA_SHORTAGEMATERIAL = "shortagematerial";

    /**
     * Built once in the constructor and reused by every reduce call and by getResultRowMeta; its
     * field order fixes every output index used below.
     */
    private final RowMeta rowMeta;

    /**
     * Index of the first month slot: fields 0–7 are the eight fixed columns, so month1 sits at
     * index 8.
     */
    static final int COUNT = 8;  //从第八列开始赋值给月和周数据

    public MaterialAssShortnRptXMapFunction(){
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
        fieldList.add(new Field("stockmaterial",DataType.LongType));
        fieldList.add(new Field("type",DataType.StringType));


        // Eighteen month columns occupy indices 8–25 and ninety week columns occupy 26–115, giving
        // 116 fields in all.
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


        // Source positions are looked up by name once per group from the inherited sourceRowMeta;
        // the incoming rows must carry all these names, including the monthqtys and weekqtys JSON
        // strings.
        int requireorgSRIndex=sourceRowMeta.getFieldIndex("requireorg");
        int productlineSRIndex=sourceRowMeta.getFieldIndex("productline");
        int productfamilySRIndex=sourceRowMeta.getFieldIndex("productfamily");
        int productseriesSRIndex=sourceRowMeta.getFieldIndex("productseries");
        int productmodelSRIndex=sourceRowMeta.getFieldIndex("productmodel");
        int materialSRIndex=sourceRowMeta.getFieldIndex("material");
        int stockmaterialSRIndex=sourceRowMeta.getFieldIndex("stockmaterial");
        int typeSRIndex=sourceRowMeta.getFieldIndex("type");
        int monthqtysSRIndex=sourceRowMeta.getFieldIndex("monthqtys");
        int weekqtysSRIndex=sourceRowMeta.getFieldIndex("weekqtys");



        // Only the fixed columns are looked up by name; month and week slots are addressed by
        // position counted from COUNT.
        int requireorgIndex=rowMeta.getFieldIndex("requireorg");
        int productlineIndex=rowMeta.getFieldIndex("productline");
        int productfamilyIndex=rowMeta.getFieldIndex("productfamily");
        int productseriesIndex=rowMeta.getFieldIndex("productseries");
        int productmodelIndex=rowMeta.getFieldIndex("productmodel");
        int materialIndex=rowMeta.getFieldIndex("material");
        int stockmaterialIndex=rowMeta.getFieldIndex("stockmaterial");
        int typeIndex=rowMeta.getFieldIndex("type");


        while (iterator.hasNext()){
            // A new array for each row, so every slot not filled below, such as unused month or
            // week columns, stays null.
            Object[] data = new Object[rowMeta.getFieldCount()];
            RowX row=iterator.next();

            data[requireorgIndex] = row.getLong(requireorgSRIndex);
            data[productlineIndex] = row.getLong(productlineSRIndex);
            data[productfamilyIndex] = row.getLong(productfamilySRIndex);
            data[productseriesIndex] = row.getLong(productseriesSRIndex);
            data[materialIndex] = row.getLong(materialSRIndex);
            data[stockmaterialIndex] = row.getLong(stockmaterialSRIndex);
            data[typeIndex] = row.getString(typeSRIndex);
            data[productmodelIndex] = row.getLong(productmodelSRIndex);
            String monthqtys=row.getString(monthqtysSRIndex);
            String weekQtys=row.getString(weekqtysSRIndex);

            // A null result leaves every month and week slot null and also skips the week decoding
            // below.
            List<String> monthqtyList = SerializationUtils.fromJsonString(monthqtys, List.class);

            if(monthqtyList != null){
                int monthcount = monthqtyList.size();
                int monthi = 0;
                // Copies month values in list order starting at COUNT; 18 values fill indices
                // 8–25. Month and week values together beyond 108 would run past the array end and
                // throw.
                for(int i= COUNT; i < monthcount+COUNT; i++){
                    data[i] = monthqtyList.get(monthi);
                    monthi++;
                }

                List<String> weekQtyList = SerializationUtils.fromJsonString(weekQtys, List.class);

                if(weekQtyList != null){
                    int weekcount = weekQtyList.size();
                    int weeki = 0;
                    // Weeks continue directly after the last month written rather than at a fixed
                    // column. With 18 months the first week lands at index 26 (week1); with 12
                    // months it lands at index 20.
                    for(int i = monthcount+COUNT; i < monthcount+COUNT+weekcount; i++){
                        data[i] = weekQtyList.get(weeki);
                        weeki++;
                    }
                }
            }

            // Exactly one row is emitted per input row, so reduce reshapes each row and does not
            // combine rows within a group.
            collector.collect(new RowX(data));

        }
    }
}
