package com.alibaba.antx.plugin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A goal as the plugin cache knows it: its name, description, the plugin (or project script) that
 * defines it, and the names of its prerequisite goals.
 */
public class Goal implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String description;
    private Plugin plugin;
    private List prerequisites = new ArrayList();

    public Goal(String name, Plugin plugin) {
        this.name = name;
        this.plugin = plugin;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    /**
     * Names of the goals that must be attained before this one, in declaration order.
     */
    public List getPrerequisites() {
        return prerequisites;
    }

    public void addPrerequisite(String goalName) {
        if (!prerequisites.contains(goalName)) {
            prerequisites.add(goalName);
        }
    }

    public String toString() {
        return "Goal[" + name + "]";
    }
}
