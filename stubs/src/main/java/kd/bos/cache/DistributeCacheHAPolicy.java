// Stand-in for the platform's cache service: the high-availability policy of a cache region. An
// in-memory cache has nothing to replicate or fail over, so the policy carries no behaviour.
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    public DistributeCacheHAPolicy(boolean useBackup, boolean autoFailover) {
    }
}
