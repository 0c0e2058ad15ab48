/*
 * Collects the include and exclude elements of a dependencies block as BuildDependency nodes and
 * resolves them into the effective dependency list. configure creates one BuildDependency per
 * child, which parses its own element name and uri, and getDependencyList replays them in list
 * order.
 */
package com.alibaba.antx.pom.build;

import com.alibaba.antx.pom.NodeConfigurationException;
import org.apache.avalon.framework.configuration.Configuration;
import com.alibaba.toolkit.util.collection.ArrayHashMap;
import com.alibaba.toolkit.util.collection.ListMap;

import java.util.Iterator;
import java.util.List;

/**
 * Represents a list of dependencies.
 * <table><tr><td>
 * <pre>
 * &lt;dependencies&gt;
 *   &lt;include/&gt;
 *   ....
 * &lt;/dependencies&gt;
 * </pre></td></tr></table>
 * 
 */
public class BuildDependencies extends SectionListNode {
    public static final String DEPENDENCIES_NAME = "dependencies";

    /**
     * Creates empty <code>BuildDependencies</code> object.
     */
    public BuildDependencies() {
    }

    /**
     * {@inheritDoc}
     */
    public String getName() {
        return DEPENDENCIES_NAME;
    }

    /**
     * Later entries win: an exclude removes an earlier include with the same URI key, and a later
     * include adds it back. Example: include a, include b, exclude a gives just b.
     */
    public List getDependencyList() {
        ListMap dependencies = new ArrayHashMap();

        for (Iterator i = getList().iterator(); i.hasNext();) {
            BuildDependency dependency = (BuildDependency) i.next();

            if (dependency.getIncludeType() == BuildDependency.DEPENDENCY_TYPE_INCLUDE) {
                // put a include dependency to map
                dependencies.put(dependency.getURI(), dependency);
            } else {
                // remove dependency if an exclude dependency exists
                dependencies.remove(dependency.getURI());
            }
        }

        return dependencies.valueList();
    }

    /**
     * {@inheritDoc}
     */
    public void configure(Configuration config) throws NodeConfigurationException {
        // Every child element becomes a dependency. BuildDependency.configure rejects any element
        // name other than include or exclude.
        Configuration[] configs = config.getChildren();

        for (int i = 0; i < configs.length; ++i) {
            addNode(createDependency(configs[i]));
        }
    }

    private BuildDependency createDependency(Configuration config) throws NodeConfigurationException {
        BuildDependency dependency = new BuildDependency(getProject());
        dependency.configure(config);
        return dependency;
    }
}
