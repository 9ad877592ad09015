/*
 * Looks up the extension plug-in registered for an extension point of the MRP reports.
 */
package kd.mmc.mrp.utils;

import java.util.List;

import kd.bos.extplugin.PluginProxy;

public class ExtPluginUtil {

    private ExtPluginUtil() {
    }

    /**
     * The first plug-in registered for extKey that implements type, else defaultPlugin (which may
     * be null, meaning the caller keeps its built-in behaviour); filter is handed to the registry.
     */
    public static <T> T getProxyPlugin(T defaultPlugin, Class<T> type, String extKey, Object filter) {
        List<T> plugins = PluginProxy.create(defaultPlugin, type, extKey, filter).callReplaceIfPresent(plugin -> plugin);
        return plugins.isEmpty() ? null : plugins.get(0);
    }
}
