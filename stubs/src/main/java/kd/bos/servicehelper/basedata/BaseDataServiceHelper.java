// Stand-in for the platform's base data service.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;

public class BaseDataServiceHelper {

    public static void clearCache(DynamicObject dataEntity) {
    }
}
