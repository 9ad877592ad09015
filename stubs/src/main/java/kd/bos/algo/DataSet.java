// Stand-in for the platform's data set engine: a forward-only set of rows; iterating (or hasNext/next) consumes it.
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {

    RowMeta getRowMeta();

    boolean hasNext();

    Row next();

    /** An independent data set holding the rows not yet read; this one is left unread. */
    DataSet copy();

    /** Number of non-null values of the field in the unread rows (distinct values when distinct is true). */
    int count(String field, boolean distinct);

    DataSet distinct();

    /** Rows matching an expression of fields, literals, comparisons, and, or and parentheses, e.g. "qty > 0 or type = 'A'". */
    DataSet filter(String expression);

    /** Sorted by the given items, each "field", "field asc" or "field desc"; equal rows keep their order. */
    DataSet orderBy(String[] fields);

    JoinDataSet join(DataSet other, JoinType type);

    @Override
    void close();
}
