package com.alibaba.antx.pom.build;

import com.alibaba.antx.AntxExpressionException;
import com.alibaba.antx.pom.NodeConfigurationException;
import com.alibaba.antx.pom.core.Node;
import com.alibaba.antx.pom.core.Value;
import com.alibaba.antx.pom.project.Project;
import com.alibaba.antx.pom.project.ProjectGroup;
import com.alibaba.antx.pom.project.ProjectItem;
import com.alibaba.antx.repository.module.LibraryURI;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents a single dependency in build scope, 
 * may be an include dependency(<code>&lt;include&gt;</code>) or an 
 * exclude dependency (<code>&lt;exclude&gt;</code>).
 * <table><tr><td>
 * <pre>
 * &lt;include uri="uri_expression" /&gt;
 * &lt;exclude uri="uri_expression" /&gt; 
 * </pre></td></tr></table>
 * 
 */
public class BuildDependency extends Value {

    public static final String CONFIG_INCLUDE = "include";
    public static final String CONFIG_EXCLUDE = "exclude";

    public static final String CONFIG_DEPENDENCY_URI = "uri";

    public static final int DEPENDENCY_TYPE_INCLUDE = 1;
    public static final int DEPENDENCY_TYPE_EXCLUDE = 2;

    /**
     * This stays 0 until configure runs; 0 is neither constant, and toString then prints it as
     * exclude.
     */
    private int type;
    /**
     * Created on first setProperty; null means no properties.
     */
    private Map properties;

    /**
     * Creates empty <code>BuildDependency</code> object.
     */
    public BuildDependency() {
    }

    /**
     * Creates empty <code>BuildDependency</code> object.
     * 
     * @param project the associated project object
     */
    public BuildDependency(Project project) {
        setProject(project);
    }

    /**
     * Returns the target project uri.
     * 
     * @return the target project uri
     */
    public LibraryURI getURI() {
        // The expression is evaluated and a new LibraryURI is built on every call.
        return new LibraryURI(evaluateAsString());
    }

    /**
     * Returns dependency include type: <ul><li>
     * {@link #DEPENDENCY_TYPE_INCLUDE}: Represents an include 
     * dependency (<code>&lt;include&gt;</code>). </li><li>
     * {@link #DEPENDENCY_TYPE_EXCLUDE}: Represents an exclude dependency
     * (<code>&lt;exclude&gt;</code>).</li></ul>
     * 
     * @return the dependency include type
     */
    public int getIncludeType() {
        return type;
    }

    /**
     * Returns the <code>ProjectItem</code> locate by URI.
     * 
     * @return the <code>ProjectItem</code> locate by URI
     */
    public ProjectItem getProjectItem() {
        ProjectGroup projectGroup = getProject().getProjectGroup();

        // With no project group the result is null, which isExternal treats as external.
        if (projectGroup == null) {
            return null;
        }

        return projectGroup.getProjectItem(getURI());
    }

    /**
     * Returns the target project is external, or not use in the build project group.
     * 
     * @return the target project is external, <code>false</code> otherwise
     */
    public boolean isExternal() {
        ProjectItem projectItem = getProjectItem();
        return projectItem == null || projectItem.isExternal();
    }

    /**
     * Returns additional properties.
     * 
     * @return additional properties
     */
    public Map getProperties() {
        // Callers get a read-only view, or the shared empty map when no property was ever set.
        return properties == null ? Collections.EMPTY_MAP
                                 : Collections.unmodifiableMap(properties);
    }

    /**
     * Same as getProperty(name): returns null when the property is absent.
     */
    public String get(String name) {
        return getProperty(name, null);
    }

    public String getProperty(String name) {
        return getProperty(name, null);
    }

    /**
     * Returns the additional property value.
     * 
     * @param name the additional property name
     * @param defaultValue the value if the property does not exist
     * @return the additional property value
     */
    public String getProperty(String name, String defaultValue) {
        String value = (properties == null) ? null : (String) properties.get(name);
        if (value == null) {
            return defaultValue;
        } else {
            return value;
        }
    }

    /**
     * Sets the additional property value.
     * 
     * @param name the additional property name
     * @param value the property value 
     */
    public void setProperty(String name, String value) {
        if (properties == null) {
            properties = new HashMap();
        }

        // A null value removes the entry, so the map never holds null values.
        if (value == null) {
            properties.remove(name);
        } else {
            properties.put(name, value);
        }
    }

    /**
     * {@inheritDoc}
     */
    protected Node create(Project project) throws NodeConfigurationException {
        BuildDependency dep = (BuildDependency) super.create(project);

        // The type is not part of the expression, so the copy must take it explicitly.
        dep.type = getIncludeType();

        if (properties != null && !properties.isEmpty()) {
            // A new map keeps later setProperty calls on the copy from changing this one; an empty
            // map is not copied.
            dep.properties = new HashMap(properties);
        }

        return dep;
    }

    /**
     * {@inheritDoc}
     */
    public void configure(Configuration config) throws NodeConfigurationException {
        try {
            String name = config.getName();

            if (name.equals(CONFIG_INCLUDE)) {
                type = DEPENDENCY_TYPE_INCLUDE;
            } else if (name.equals(CONFIG_EXCLUDE)) {
                type = DEPENDENCY_TYPE_EXCLUDE;
            } else {
                // Only include and exclude are accepted as element names.
                throw new NodeConfigurationException("Unknown dependency elemnet: " + name + " at "
                                                     + config.getLocation());
            }

            // Element text takes precedence over the uri attribute: for <include
            // uri="x">y</include> the expression is y.
            String uri = config.getValue(null);

            if (uri == null) {
                uri = config.getAttribute(CONFIG_DEPENDENCY_URI);
            }

            setExpressionString(uri);

            String[] propNames = config.getAttributeNames();

            for (int i = 0; i < propNames.length; ++i) {
                // Every attribute other than uri becomes a property, so <include uri="a"
                // scope="test"/> gets the property scope=test.
                if (!CONFIG_DEPENDENCY_URI.equals(propNames[i])) {
                    setProperty(propNames[i], config.getAttribute(propNames[i]));
                }
            }
        } catch (ConfigurationException e) {
            throw new NodeConfigurationException(e);
        } catch (AntxExpressionException e) {
            throw new NodeConfigurationException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        // Any type other than include, including the unset 0, prints as exclude.
        if (getIncludeType() == DEPENDENCY_TYPE_INCLUDE) {
            return "include=" + super.toString();
        } else {
            return "exclude=" + super.toString();
        }
    }
}
