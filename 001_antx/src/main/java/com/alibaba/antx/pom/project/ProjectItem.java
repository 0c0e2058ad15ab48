package com.alibaba.antx.pom.project;

import com.alibaba.antx.pom.NodeConfigurationException;
import com.alibaba.antx.pom.core.MapNode;
import com.alibaba.antx.pom.core.UniqueNode;
import com.alibaba.antx.repository.module.LibraryURI;
import org.apache.avalon.framework.configuration.Configuration;

/**
 * An item of a project group: a project (or an external library) by its library path.
 * 
 * <pre>
 * &lt;projectItem uri=&quot;group/name&quot; dir=&quot;../name&quot; version=&quot;1.0&quot; external=&quot;false&quot;/&gt;
 * </pre>
 * 
 * Every attribute is an expression, read through {@link #get(String)}.
 */
public class ProjectItem extends MapNode implements UniqueNode {
    public static final String CONFIG_URI = "uri";
    public static final String CONFIG_DIR = "dir";
    public static final String CONFIG_VERSION = "version";
    public static final String CONFIG_EXTERNAL = "external";

    public ProjectItem() {
    }

    public ProjectItem(Project project) {
        super(project);
    }

    /**
     * Returns an attribute of the item, <code>null</code> if absent.
     */
    public String get(String name) {
        return getStringValue(name);
    }

    /**
     * Returns the library path of the item, such as <code>group/name</code>.
     */
    public String getPath() {
        String uri = get(CONFIG_URI);
        return uri == null ? null : new LibraryURI(uri).getPath();
    }

    /**
     * Returns the directory of the project as written (evaluated), <code>null</code> if not given.
     */
    public String getDir() {
        return get(CONFIG_DIR);
    }

    public String getVersion() {
        return get(CONFIG_VERSION);
    }

    /**
     * Returns whether the item is outside the group's build (a library used as released).
     */
    public boolean isExternal() {
        return getBooleanValue(CONFIG_EXTERNAL);
    }

    public Object getUniqueKey() {
        String path = getPath();
        return path == null ? "" : path;
    }

    /**
     * {@inheritDoc}
     */
    public void configure(Configuration config) throws NodeConfigurationException {
        if (config.getAttribute(CONFIG_URI, null) == null) {
            throw new NodeConfigurationException("Missing attribute uri at " + config.getLocation());
        }

        super.configure(config);
    }

    public String toString() {
        return "ProjectItem[" + getUniqueKey() + "]";
    }
}
