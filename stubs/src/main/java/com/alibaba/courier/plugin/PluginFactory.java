/*
 * Stand-in for the courier framework's plugin registry (com.alibaba.courier.plugin.PluginFactory), which is
 * not served by any registry: named plugins, registered by the engine and looked up by the applications.
 */
package com.alibaba.courier.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry of named plugins shared by the engine and the applications.
 */
public class PluginFactory {

    /** The one registry of the JVM. */
    public static PluginFactory instance = new PluginFactory();

    private Map<String, Object> plugins = new ConcurrentHashMap<String, Object>();

    /**
     * Registers a plugin under a name, replacing the one registered before under that name.
     */
    public void registerPlugin(String name, Object plugin) {
        plugins.put(name, plugin);
    }

    /**
     * Returns the plugin registered under the name, or <code>null</code>.
     */
    public Object getPlugin(String name) {
        return plugins.get(name);
    }
}
