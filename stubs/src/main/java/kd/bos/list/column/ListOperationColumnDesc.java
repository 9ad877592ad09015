// Stand-in for the platform's list runtime: an operation column of a list (reports built here have none).
package kd.bos.list.column;

public class ListOperationColumnDesc {
}
