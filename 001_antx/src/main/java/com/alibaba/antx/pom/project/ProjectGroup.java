package com.alibaba.antx.pom.project;

import com.alibaba.antx.pom.NodeConfigurationException;
import com.alibaba.antx.pom.core.Node;
import com.alibaba.antx.pom.core.SetNode;
import com.alibaba.antx.repository.module.LibraryURI;
import org.apache.avalon.framework.configuration.Configuration;

import java.util.Iterator;
import java.util.List;

/**
 * A named group of project items.
 * 
 * <pre>
 * &lt;projectGroup name=&quot;g&quot;&gt;
 *   &lt;projectItem uri=&quot;a/b&quot; dir=&quot;../b&quot; version=&quot;1.0&quot;/&gt;
 * &lt;/projectGroup&gt;
 * </pre>
 * 
 * Items are keyed by library path; a group of a parent project adds the items the child's group
 * of the same name lacks.
 */
public class ProjectGroup extends SetNode {
    public static final String CONFIG_NAME = "name";
    public static final String CONFIG_ITEM = "projectItem";

    private String name;

    public ProjectGroup() {
    }

    public ProjectGroup(Project project) {
        super(project);
    }

    /**
     * Returns the group name, an empty string for the group without a name.
     */
    public String getName() {
        return name == null ? "" : name;
    }

    /**
     * Returns the item of the library: the item whose path equals the library path or is the
     * longest one above it (item <code>a/b</code> holds library <code>a/b/lib</code>).
     * 
     * @param uri the library URI
     * @return the item, <code>null</code> if none
     */
    public ProjectItem getProjectItem(LibraryURI uri) {
        if (uri == null) {
            return null;
        }

        ProjectItem found = null;
        int foundLength = -1;

        for (Iterator i = getList().iterator(); i.hasNext();) {
            ProjectItem item = (ProjectItem) i.next();
            String path = (String) item.getUniqueKey();

            if (Project.isProjectURI(path, uri) && path.length() > foundLength) {
                found = item;
                foundLength = path.length();
            }
        }

        return found;
    }

    /**
     * Returns the item of the library given as a URI string.
     */
    public ProjectItem getProjectItem(String uri) {
        return uri == null ? null : getProjectItem(new LibraryURI(uri));
    }

    /**
     * Returns the items, in order.
     */
    public List getProjectItemList() {
        return getList();
    }

    /**
     * {@inheritDoc}
     */
    public void configure(Configuration config) throws NodeConfigurationException {
        name = config.getAttribute(CONFIG_NAME, null);

        Configuration[] configs = config.getChildren();

        for (int i = 0; i < configs.length; i++) {
            if (!CONFIG_ITEM.equals(configs[i].getName())) {
                throw new NodeConfigurationException("Unknown element " + configs[i].getName()
                                                     + " at " + configs[i].getLocation());
            }

            ProjectItem item = new ProjectItem(getProject());
            item.configure(configs[i]);
            addUniqueNode(item);
        }
    }

    protected Node create(Project project) throws NodeConfigurationException {
        ProjectGroup group = (ProjectGroup) super.create(project);
        group.name = name;
        return group;
    }

    public String toString() {
        return "ProjectGroup[" + getName() + "]";
    }
}
