// Stand-in for the platform's distributed data set engine: one step of a job session, computed when the session commits.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;

public class DataSetX {

    /** The fields and rows of a step in one commit. */
    record Rows(RowMeta meta, List<Object[]> data) {
    }

    final JobSession session;
    private final Supplier<RowMeta> metaSource;
    private final Function<Map<DataSetX, Rows>, Rows> source;
    private RowMeta rowMeta;

    DataSetX(JobSession session, Supplier<RowMeta> metaSource, Function<Map<DataSetX, Rows>, Rows> source) {
        this.session = session;
        this.metaSource = metaSource;
        this.source = source;
    }

    public RowMeta getRowMeta() {
        if (rowMeta == null) {
            rowMeta = metaSource.get();
        }
        return rowMeta;
    }

    /** This step's rows in the commit whose finished steps are in done. */
    Rows compute(Map<DataSetX, Rows> done) {
        Rows rows = done.get(this);
        if (rows == null) {
            rows = source.apply(done);
            done.put(this, rows);
        }
        return rows;
    }

    /** Keeps the given fields, each "field" or "field as alias". */
    public DataSetX select(String[] fields) {
        return new DataSetX(session, () -> select(new Rows(getRowMeta(), List.of()), fields).meta(),
                done -> select(compute(done), fields));
    }

    /** Sorted by the given items, each "field", "field asc" or "field desc". */
    public DataSetX orderBy(String[] fields) {
        return new DataSetX(session, this::getRowMeta, done -> {
            Rows in = compute(done);
            DataSetBuilder builder = Algo.create("DataSetX.orderBy").createDataSetBuilder(in.meta());
            in.data().forEach(builder::append);
            return new Rows(in.meta(), values(builder.build().orderBy(fields)));
        });
    }

    /**
     * Hands all rows to one reduce call (no grouping), with the function's sourceRowMeta set to
     * their layout; each collected row is copied into the function's result layout and types.
     */
    public DataSetX reduceGroup(GroupReduceFunction function) {
        return new DataSetX(session, function::getResultRowMeta, done -> {
            Rows in = compute(done);
            RowMeta meta = function.getResultRowMeta();
            List<Object[]> out = new ArrayList<>();
            function.sourceRowMeta = in.meta();
            function.reduce(() -> in.data().stream().map(values -> new RowX(values.clone())).iterator(),
                    row -> out.add(typed(meta, row.values())));
            return new Rows(meta, out);
        });
    }

    public JoinDataSetX join(DataSetX other) {
        return new JoinDataSetX(this, other);
    }

    public void output(DataSetOutput output) {
        session.addOutput(output, this);
    }

    static Rows select(Rows in, String[] fields) {
        List<Field> outFields = new ArrayList<>();
        int[] indexes = pick(in.meta(), fields, outFields);
        List<Object[]> out = new ArrayList<>(in.data().size());
        for (Object[] row : in.data()) {
            Object[] values = new Object[indexes.length];
            for (int i = 0; i < indexes.length; i++) {
                values[i] = row[indexes[i]];
            }
            out.add(values);
        }
        return new Rows(new RowMeta(outFields.toArray(new Field[0])), out);
    }

    /** Indexes of the items ("field" or "field as alias") in meta; adds their result fields to outFields. */
    static int[] pick(RowMeta meta, String[] items, List<Field> outFields) {
        int[] indexes = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            String[] parts = items[i].trim().split("(?i)\\s+as\\s+");
            indexes[i] = meta.getFieldIndex(parts[0]);
            outFields.add(new Field(parts[parts.length - 1], meta.getField(indexes[i]).getDataType()));
        }
        return indexes;
    }

    /** Copies the values, each converted to its field's type (as they are when meta is null). */
    static Object[] typed(RowMeta meta, Object[] values) {
        Object[] copy = values.clone();
        for (int i = 0; meta != null && i < copy.length && i < meta.getFieldCount(); i++) {
            copy[i] = meta.getField(i).getDataType().convert(copy[i]);
        }
        return copy;
    }

    static List<Object[]> values(DataSet dataSet) {
        int count = dataSet.getRowMeta().getFieldCount();
        List<Object[]> rows = new ArrayList<>();
        for (Row row : dataSet) {
            Object[] values = new Object[count];
            for (int i = 0; i < count; i++) {
                values[i] = row.get(i);
            }
            rows.add(values);
        }
        return rows;
    }
}
