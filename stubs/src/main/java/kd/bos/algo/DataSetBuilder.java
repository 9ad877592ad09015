// Stand-in for the platform's data set engine: collects rows for a new data set.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class DataSetBuilder {

    private final RowMeta meta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    /** Copies the values, each converted to its field's declared type. */
    public DataSetBuilder append(Object[] values) {
        Object[] row = new Object[meta.getFieldCount()];
        for (int i = 0; i < row.length && i < values.length; i++) {
            row[i] = meta.getField(i).getDataType().convert(values[i]);
        }
        rows.add(row);
        return this;
    }

    public DataSet build() {
        return new ListDataSet(meta, new ArrayList<>(rows));
    }
}
