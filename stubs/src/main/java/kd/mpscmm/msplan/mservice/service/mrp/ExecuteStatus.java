// Stand-in for the platform's MPS planning module: the execution status codes of a calculation
// run, with their display names.
package kd.mpscmm.msplan.mservice.service.mrp;

import kd.bos.dataentity.resource.ResManager;

public enum ExecuteStatus {

    FINISHED("A", "正常结束", "ExecuteStatus_0"),
    FAILED("B", "异常结束", "ExecuteStatus_1"),
    TERMINATED("C", "已终止", "ExecuteStatus_2"),
    RUNNING("D", "运算中", "ExecuteStatus_3");

    private final String value;
    private final String alias;
    private final String resourceId;

    ExecuteStatus(String value, String alias, String resourceId) {
        this.value = value;
        this.alias = alias;
        this.resourceId = resourceId;
    }

    public String getValue() {
        return value;
    }

    public String getAlias() {
        return ResManager.loadKDString(alias, resourceId, "mpscmm-msplan-mservice");
    }
}
