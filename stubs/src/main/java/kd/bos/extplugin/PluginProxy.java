// Stand-in for the platform's extension plug-in registry: extension plug-ins registered for an
// extension point replace the default one; none are registered unless the host registers them.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class PluginProxy<T> {

    private static final Map<String, List<Object>> REGISTERED = new ConcurrentHashMap<>();

    private final T defaultPlugin;
    private final Class<T> type;
    private final String extPointKey;

    private PluginProxy(T defaultPlugin, Class<T> type, String extPointKey) {
        this.defaultPlugin = defaultPlugin;
        this.type = type;
        this.extPointKey = extPointKey;
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointKey, Object filter) {
        return new PluginProxy<>(defaultPlugin, type, extPointKey);
    }

    /** Registers an extension plug-in for an extension point (done by the host). */
    public static void register(String extPointKey, Object plugin) {
        REGISTERED.computeIfAbsent(extPointKey, k -> new CopyOnWriteArrayList<>()).add(plugin);
    }

    /** Removes every registered extension plug-in. */
    public static void clear() {
        REGISTERED.clear();
    }

    /** The registered plug-ins of the right type, or the default one (if any) when none is registered. */
    public List<T> getPlugins() {
        List<T> plugins = new ArrayList<>();
        for (Object plugin : REGISTERED.getOrDefault(extPointKey, List.of())) {
            if (type.isInstance(plugin)) {
                plugins.add(type.cast(plugin));
            }
        }
        if (plugins.isEmpty() && defaultPlugin != null) {
            plugins.add(defaultPlugin);
        }
        return plugins;
    }

    /** Calls each plug-in of getPlugins() and returns their non-null results in order. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T plugin : getPlugins()) {
            R result = call.apply(plugin);
            if (result != null) {
                results.add(result);
            }
        }
        return results;
    }
}
