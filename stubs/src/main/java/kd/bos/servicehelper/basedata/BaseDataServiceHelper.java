// Stand-in for the platform's base data service. The stand-in keeps no base data cache (every
// load, loadSingleFromCache included, reads the database), so clearing the cache of an object has
// nothing to drop.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;

public class BaseDataServiceHelper {

    public static void clearCache(DynamicObject dataEntity) {
    }
}
