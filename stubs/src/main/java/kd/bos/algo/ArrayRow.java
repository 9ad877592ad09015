// Stand-in for the platform's data set engine: a row held as an array of values laid out by a RowMeta.
package kd.bos.algo;

final class ArrayRow implements Row {

    private final RowMeta meta;
    private final Object[] values;

    ArrayRow(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Object get(String field) {
        return values[meta.getFieldIndex(field)];
    }
}
