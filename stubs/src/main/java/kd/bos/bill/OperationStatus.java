// Stand-in for the platform's bill runtime: the status a bill page opens in.
package kd.bos.bill;

public enum OperationStatus {
    EDIT
}
