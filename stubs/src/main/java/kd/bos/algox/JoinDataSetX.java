// Stand-in for the platform's distributed data set engine: a join of two job steps, set up by on and ended by select.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.RowMeta;

public class JoinDataSetX {

    private final DataSetX left;
    private final DataSetX right;
    private final List<String[]> keys = new ArrayList<>();

    JoinDataSetX(DataSetX left, DataSetX right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSetX on(String leftField, String rightField) {
        keys.add(new String[]{leftField, rightField});
        return this;
    }

    /**
     * Inner join: each left row (in order) with every right row whose key values are equal (null
     * keys match nothing); the result holds the left fields, then the right fields, each "field"
     * or "field as alias".
     */
    public DataSetX select(String[] leftFields, String[] rightFields) {
        return new DataSetX(left.session,
                () -> join(new DataSetX.Rows(left.getRowMeta(), List.of()), new DataSetX.Rows(right.getRowMeta(), List.of()), leftFields, rightFields).meta(),
                done -> join(left.compute(done), right.compute(done), leftFields, rightFields));
    }

    private DataSetX.Rows join(DataSetX.Rows l, DataSetX.Rows r, String[] leftFields, String[] rightFields) {
        List<Field> fields = new ArrayList<>();
        int[] leftPicks = DataSetX.pick(l.meta(), leftFields, fields);
        int[] rightPicks = DataSetX.pick(r.meta(), rightFields, fields);
        int[] leftKeys = new int[keys.size()];
        int[] rightKeys = new int[keys.size()];
        for (int i = 0; i < keys.size(); i++) {
            leftKeys[i] = l.meta().getFieldIndex(keys.get(i)[0]);
            rightKeys[i] = r.meta().getFieldIndex(keys.get(i)[1]);
        }
        Map<List<Object>, List<Object[]>> rightByKey = new HashMap<>();
        for (Object[] row : r.data()) {
            List<Object> key = JoinDataSet.key(row, rightKeys);
            if (key != null) {
                rightByKey.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
            }
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : l.data()) {
            List<Object> key = JoinDataSet.key(row, leftKeys);
            for (Object[] match : key == null ? List.<Object[]>of() : rightByKey.getOrDefault(key, List.of())) {
                Object[] values = new Object[leftPicks.length + rightPicks.length];
                for (int i = 0; i < leftPicks.length; i++) {
                    values[i] = row[leftPicks[i]];
                }
                for (int i = 0; i < rightPicks.length; i++) {
                    values[leftPicks.length + i] = match[rightPicks[i]];
                }
                out.add(values);
            }
        }
        return new DataSetX.Rows(new RowMeta(fields.toArray(new Field[0])), out);
    }
}
