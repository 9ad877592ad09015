// Stand-in for the platform's data mutex service: exclusive locks on data records (entity + record
// id) held in process; any caller may release a lock, as the platform's repair paths do.
package kd.bos.mutex;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class DataMutex {

    private static final Map<String, Map<String, String>> LOCKS = new ConcurrentHashMap<>();

    private static String key(String dataObjId, String entityKey) {
        return entityKey + "/" + dataObjId;
    }

    /** Takes the lock on the record for an operation; false when the record is already locked. */
    public boolean require(String dataObjId, String entityKey, String operationKey) {
        Map<String, String> info = new HashMap<>();
        info.put("dataObjId", dataObjId);
        info.put("entityKey", entityKey);
        info.put("operationKey", operationKey);
        info.put("userId", String.valueOf(RequestContext.get().getCurrUserId()));
        return LOCKS.putIfAbsent(key(dataObjId, entityKey), info) == null;
    }

    /** The holder's lock info, or null when the record is not locked. */
    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        Map<String, String> info = LOCKS.get(key(dataObjId, entityKey));
        return info == null ? null : new HashMap<>(info);
    }

    /** Releases the record's lock taken for that operation; false when there was none. */
    public boolean release(String dataObjId, String entityKey, String operationKey) {
        String key = key(dataObjId, entityKey);
        Map<String, String> info = LOCKS.get(key);
        return info != null && info.get("operationKey").equals(operationKey) && LOCKS.remove(key, info);
    }
}
