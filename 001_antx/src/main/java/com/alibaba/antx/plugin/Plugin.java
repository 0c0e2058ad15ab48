package com.alibaba.antx.plugin;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A plugin as the plugin cache knows it: its name (the jar name without ".jar"), the dynamic
 * taglib URIs its script uses and the ones it defines with <code>jelly:define</code>.
 */
public class Plugin implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private Set dynaTaglibDependencies = new LinkedHashSet();
    private Set dynaTaglibs = new LinkedHashSet();

    public Plugin(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * URIs of the taglibs used by the plugin script (except the ones it defines itself).
     */
    public Set getDynaTaglibDependencies() {
        return dynaTaglibDependencies;
    }

    /**
     * URIs of the taglibs the plugin script defines.
     */
    public Set getDynaTaglibs() {
        return dynaTaglibs;
    }

    public String toString() {
        return "Plugin[" + name + "]";
    }
}
