// Stand-in for the platform's data set engine: a join of two data sets, set up by select/on and run by finish.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JoinDataSet {

    private final ListDataSet left;
    private final ListDataSet right;
    private final List<String[]> keys = new ArrayList<>();
    private String[] fields;

    JoinDataSet(ListDataSet left, ListDataSet right) {
        this.left = left;
        this.right = right;
    }

    /** The result fields, each "field" or "field as alias", looked up in the left data set first, then the right. */
    public JoinDataSet select(String[] fields) {
        this.fields = fields;
        return this;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[]{leftField, rightField});
        return this;
    }

    /** Inner join: each left row (in order) with every right row whose key values are equal; null keys match nothing. */
    public DataSet finish() {
        RowMeta leftMeta = left.getRowMeta();
        RowMeta rightMeta = right.getRowMeta();
        List<Field> outFields = new ArrayList<>();
        List<int[]> picks = new ArrayList<>();
        if (fields == null) {
            for (int i = 0; i < leftMeta.getFieldCount(); i++) {
                outFields.add(leftMeta.getField(i));
                picks.add(new int[]{0, i});
            }
            for (int i = 0; i < rightMeta.getFieldCount(); i++) {
                outFields.add(rightMeta.getField(i));
                picks.add(new int[]{1, i});
            }
        } else {
            for (String item : fields) {
                String[] parts = item.trim().split("(?i)\\s+as\\s+");
                int index = leftMeta.getFieldIndex(parts[0], false);
                int side = index < 0 ? 1 : 0;
                RowMeta meta = index < 0 ? rightMeta : leftMeta;
                index = index < 0 ? rightMeta.getFieldIndex(parts[0]) : index;
                outFields.add(new Field(parts[parts.length - 1], meta.getField(index).getDataType()));
                picks.add(new int[]{side, index});
            }
        }
        int[] leftKeys = new int[keys.size()];
        int[] rightKeys = new int[keys.size()];
        for (int i = 0; i < keys.size(); i++) {
            leftKeys[i] = leftMeta.getFieldIndex(keys.get(i)[0]);
            rightKeys[i] = rightMeta.getFieldIndex(keys.get(i)[1]);
        }
        Map<List<Object>, List<Object[]>> rightByKey = new HashMap<>();
        for (Object[] row : right.rest()) {
            List<Object> key = key(row, rightKeys);
            if (key != null) {
                rightByKey.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
            }
        }
        List<Object[]> result = new ArrayList<>();
        for (Object[] row : left.rest()) {
            List<Object> key = key(row, leftKeys);
            for (Object[] match : key == null ? List.<Object[]>of() : rightByKey.getOrDefault(key, List.of())) {
                Object[] out = new Object[picks.size()];
                for (int i = 0; i < out.length; i++) {
                    int[] pick = picks.get(i);
                    out[i] = (pick[0] == 0 ? row : match)[pick[1]];
                }
                result.add(out);
            }
        }
        return new ListDataSet(new RowMeta(outFields.toArray(new Field[0])), result);
    }

    /**
     * Key values with numbers compared by value (1 equals 1L equals 1.00); null when a key value is null.
     * The batch-job joins of kd.bos.algox match their keys with it too.
     */
    public static List<Object> key(Object[] row, int[] indexes) {
        List<Object> key = new ArrayList<>(indexes.length);
        for (int index : indexes) {
            Object value = row[index];
            if (value == null) {
                return null;
            }
            key.add(value instanceof Number ? ((BigDecimal) DataType.BigDecimalType.convert(value)).stripTrailingZeros() : value);
        }
        return key;
    }
}
