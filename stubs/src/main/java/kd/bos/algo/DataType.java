// Stand-in for the platform's data set engine: the column types of a RowMeta, each converting a value to its Java type.
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;

public class DataType {

    public static final DataType LongType = new DataType("Long");
    public static final DataType IntegerType = new DataType("Integer");
    public static final DataType StringType = new DataType("String");
    public static final DataType BigDecimalType = new DataType("BigDecimal");
    public static final DataType BooleanType = new DataType("Boolean");
    public static final DataType DateType = new DataType("Date");

    private final String name;

    protected DataType(String name) {
        this.name = name;
    }

    /** Converts a value to this type's Java type (Long, Integer, String, BigDecimal, Boolean, Date); null stays null. */
    public Object convert(Object v) {
        if (v == null) {
            return null;
        }
        switch (name) {
            case "String":
                return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
            case "Long":
                if (v instanceof Long) {
                    return v;
                }
                if (v instanceof Date) {
                    return ((Date) v).getTime();
                }
                BigDecimal l = toDecimal(v);
                return l == null ? null : l.longValue();
            case "Integer":
                if (v instanceof Integer) {
                    return v;
                }
                BigDecimal i = toDecimal(v);
                return i == null ? null : i.intValue();
            case "BigDecimal":
                return toDecimal(v);
            case "Boolean":
                if (v instanceof Boolean) {
                    return v;
                }
                if (v instanceof Number) {
                    return toDecimal(v).signum() != 0;
                }
                String s = v.toString().trim();
                return s.isEmpty() ? null : "true".equalsIgnoreCase(s) || "1".equals(s);
            default:
                return toDate(v);
        }
    }

    private static BigDecimal toDecimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    private static Date toDate(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof LocalDateTime) {
            return Timestamp.valueOf((LocalDateTime) v);
        }
        if (v instanceof LocalDate) {
            return java.sql.Date.valueOf((LocalDate) v);
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        return s.length() <= 10 ? java.sql.Date.valueOf(s) : Timestamp.valueOf(s);
    }
}
