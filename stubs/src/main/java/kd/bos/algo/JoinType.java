// Stand-in for the platform's data set engine: the kind of a DataSet join.
package kd.bos.algo;

public enum JoinType {
    INNER
}
