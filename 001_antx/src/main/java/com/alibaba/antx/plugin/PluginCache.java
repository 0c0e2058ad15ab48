package com.alibaba.antx.plugin;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * What is known of all plugins without running their scripts: goals by name, plugins by name,
 * the four kinds of callbacks by goal name, and the plugin defining each dynamic taglib.
 */
public class PluginCache implements Serializable {
    private static final long serialVersionUID = 1L;

    private Map goals = new TreeMap();
    private Map plugins = new TreeMap();
    private Map preCallbacks = new TreeMap();
    private Map preActionCallbacks = new TreeMap();
    private Map postCallbacks = new TreeMap();
    private Map postActionCallbacks = new TreeMap();
    private Map dynaTaglibPlugins = new TreeMap();

    /**
     * Goal name to Goal.
     */
    public Map getGoals() {
        return goals;
    }

    public Goal getGoal(String goalName) {
        return (Goal) goals.get(goalName);
    }

    /**
     * Plugin name to Plugin.
     */
    public Map getPlugins() {
        return plugins;
    }

    public Plugin getPlugin(String pluginName) {
        return (Plugin) plugins.get(pluginName);
    }

    /**
     * Returns the plugin of that name, adding it if it is new.
     */
    public Plugin addPlugin(String pluginName) {
        Plugin plugin = getPlugin(pluginName);

        if (plugin == null) {
            plugin = new Plugin(pluginName);
            plugins.put(pluginName, plugin);
        }

        return plugin;
    }

    /**
     * Adds a goal; a later definition of the same name replaces the earlier one, as in werkz.
     */
    public Goal addGoal(String goalName, Plugin plugin) {
        Goal goal = new Goal(goalName, plugin);

        goals.put(goalName, goal);
        return goal;
    }

    /**
     * Drops everything the named plugin contributed: its goals, its callbacks, its taglibs.
     */
    public void invalidatePlugin(String pluginName) {
        plugins.remove(pluginName);

        for (Iterator i = goals.values().iterator(); i.hasNext();) {
            if (((Goal) i.next()).getPlugin().getName().equals(pluginName)) {
                i.remove();
            }
        }

        removeCallbacks(preCallbacks, pluginName);
        removeCallbacks(preActionCallbacks, pluginName);
        removeCallbacks(postCallbacks, pluginName);
        removeCallbacks(postActionCallbacks, pluginName);

        for (Iterator i = dynaTaglibPlugins.values().iterator(); i.hasNext();) {
            if (((Plugin) i.next()).getName().equals(pluginName)) {
                i.remove();
            }
        }
    }

    private void removeCallbacks(Map callbacks, String pluginName) {
        for (Iterator i = callbacks.values().iterator(); i.hasNext();) {
            Callback callback = (Callback) i.next();

            callback.getPluginNames().remove(pluginName);

            if (callback.getPluginNames().isEmpty()) {
                i.remove();
            }
        }
    }

    public Callback getPreCallback(String goalName) {
        return (Callback) preCallbacks.get(goalName);
    }

    public Callback getPreActionCallback(String goalName) {
        return (Callback) preActionCallbacks.get(goalName);
    }

    public Callback getPostCallback(String goalName) {
        return (Callback) postCallbacks.get(goalName);
    }

    public Callback getPostActionCallback(String goalName) {
        return (Callback) postActionCallbacks.get(goalName);
    }

    public void addPreCallback(String goalName, String pluginName) {
        addCallback(preCallbacks, goalName, pluginName);
    }

    public void addPreActionCallback(String goalName, String pluginName) {
        addCallback(preActionCallbacks, goalName, pluginName);
    }

    public void addPostCallback(String goalName, String pluginName) {
        addCallback(postCallbacks, goalName, pluginName);
    }

    public void addPostActionCallback(String goalName, String pluginName) {
        addCallback(postActionCallbacks, goalName, pluginName);
    }

    private void addCallback(Map callbacks, String goalName, String pluginName) {
        Callback callback = (Callback) callbacks.get(goalName);

        if (callback == null) {
            callback = new Callback(goalName);
            callbacks.put(goalName, callback);
        }

        callback.getPluginNames().add(pluginName);
    }

    /**
     * The plugin whose script defines the taglib of that URI, or null.
     */
    public Plugin getDynaTaglibPlugin(String uri) {
        return (Plugin) dynaTaglibPlugins.get(uri);
    }

    public void addDynaTaglib(String uri, Plugin plugin) {
        plugin.getDynaTaglibs().add(uri);
        dynaTaglibPlugins.put(uri, plugin);
    }
}
