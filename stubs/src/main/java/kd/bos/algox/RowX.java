// Stand-in for the platform's distributed data set engine: a row of a job step, read and written by index.
package kd.bos.algox;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.DataType;

public class RowX {

    private final Object[] values;

    public RowX(Object[] values) {
        this.values = values;
    }

    Object[] values() {
        return values;
    }

    public Object get(int index) {
        return values[index];
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public Long getLong(int index) {
        return (Long) DataType.LongType.convert(values[index]);
    }

    public Integer getInteger(int index) {
        return (Integer) DataType.IntegerType.convert(values[index]);
    }

    public String getString(int index) {
        return (String) DataType.StringType.convert(values[index]);
    }

    public BigDecimal getBigDecimal(int index) {
        return (BigDecimal) DataType.BigDecimalType.convert(values[index]);
    }

    public Boolean getBoolean(int index) {
        return (Boolean) DataType.BooleanType.convert(values[index]);
    }

    public Date getDate(int index) {
        return (Date) DataType.DateType.convert(values[index]);
    }
}
