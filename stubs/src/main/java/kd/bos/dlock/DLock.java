// Stand-in for the platform's distributed lock: an in-process lock by key. It is not reentrant:
// while one holder has the key, every other tryLock on it fails until the holder unlocks.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DLock {

    private static final Map<String, DLock> HELD = new ConcurrentHashMap<>();

    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public DLock fastMode() {
        return this;
    }

    public boolean tryLock() {
        return HELD.putIfAbsent(key, this) == null;
    }

    public void unlock() {
        HELD.remove(key, this);
    }
}
