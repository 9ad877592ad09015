// Stand-in for the platform's distributed data set engine: a row of a job step, read and written by index.
package kd.bos.algox;

import java.math.BigDecimal;

import kd.bos.algo.DataType;

public class RowX {

    private final Object[] values;

    public RowX(Object[] values) {
        this.values = values;
    }

    Object[] values() {
        return values;
    }

    public Long getLong(int index) {
        return (Long) DataType.LongType.convert(values[index]);
    }

    public String getString(int index) {
        return (String) DataType.StringType.convert(values[index]);
    }

    public BigDecimal getBigDecimal(int index) {
        return (BigDecimal) DataType.BigDecimalType.convert(values[index]);
    }
}
