package com.alibaba.antx.plugin;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The plugins hooking one kind of callback (preGoal, postGoal, preAction or postAction) on one
 * goal.
 */
public class Callback implements Serializable {
    private static final long serialVersionUID = 1L;

    private String goalName;
    private Set pluginNames = new LinkedHashSet();

    public Callback(String goalName) {
        this.goalName = goalName;
    }

    public String getGoalName() {
        return goalName;
    }

    public Set getPluginNames() {
        return pluginNames;
    }
}
