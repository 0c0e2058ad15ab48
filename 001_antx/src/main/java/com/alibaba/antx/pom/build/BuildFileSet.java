package com.alibaba.antx.pom.build;

import com.alibaba.antx.AntxExpressionException;
import com.alibaba.antx.pom.NodeConfigurationException;
import com.alibaba.antx.pom.core.Value;
import com.alibaba.antx.util.FileUtil;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Represents a build filesets, like the fileset in Ant.
 * 
 */
public class BuildFileSet extends SectionMapNode {
    public static final String CONFIG_NAME = "name";
    public static final String CONFIG_DIR = "dir";
    public static final String CONFIG_PREFIX = "prefix";
    public static final String CONFIG_INHERITABLE = "inheritable";

    public static final String CONFIG_INCLUDE = "include";
    public static final String CONFIG_EXCLUDE = "exclude";

    /**
     * Returns inheritable for merge, default is <code>true</code>.
     * 
     * @return a boolean value indicates if or not the fileset
     *     is inheritable for merge
     */
    public boolean isInheritable() {
        Value value = (Value) getNode(CONFIG_INHERITABLE);

        // An absent or empty inheritable value means true; otherwise the expression is evaluated
        // as a boolean.
        if (value == null || value.isEmpty()) {
            return true;
        }

        return value.evaluateAsBoolean();
    }

    /**
     * Returns the name of this fileset.
     * 
     * @return the name of this fileset
     */
    public String getName() {
        return getStringValue(CONFIG_NAME);
    }

    /**
     * Returns the destination directory prefix of this fileset.
     * 
     * @return the destination directory prefix of this fileset
     */
    public String getPrefix() {
        return getStringValue(CONFIG_PREFIX);
    }

    /**
     * Returns the basedir.
     * 
     * @return the basedir
     */
    public File getDir() {
        String dir = getStringValue(CONFIG_DIR);
        // No dir attribute gives null; otherwise the path goes through FileUtil.getFile with the
        // project basedir.
        return dir == null ? null : FileUtil.getFile(getProject().getContext().getBasedir(), dir);
    }

    /**
     * Returns the includes, returns a string representation of includes.
     * 
     * @return the includes
     */
    public String getIncludes() {
        StringBuffer includes = new StringBuffer();

        for (Iterator i = getIncludePatterns().iterator(); i.hasNext();) {
            Value pattern = (Value) i.next();

            if (includes.length() > 0) {
                includes.append(", ");
            }

            includes.append(pattern.evaluateAsString());
        }

        return includes.toString();
    }

    /**
     * Returns the includes.
     * 
     * @return the includes
     */
    public List getIncludePatterns() {
        BuildFileSetPatterns patterns = (BuildFileSetPatterns) getNode(CONFIG_INCLUDE);

        // Without an include node the shared immutable empty list is returned.
        return patterns == null ? Collections.EMPTY_LIST : patterns.getPatterns();
    }

    /**
     * Returns the excludes, returns a string representation of excludes.
     * 
     * @return the excludes
     */
    public String getExcludes() {
        StringBuffer excludes = new StringBuffer();

        for (Iterator i = getExcludePatterns().iterator(); i.hasNext();) {
            Value pattern = (Value) i.next();

            if (excludes.length() > 0) {
                excludes.append(", ");
            }

            excludes.append(pattern.evaluateAsString());
        }

        return excludes.toString();
    }

    /**
     * Returns the excludes.
     * 
     * @return the excludes
     */
    public List getExcludePatterns() {
        BuildFileSetPatterns patterns = (BuildFileSetPatterns) getNode(CONFIG_EXCLUDE);

        return patterns == null ? Collections.EMPTY_LIST : patterns.getPatterns();
    }

    /**
     * {@inheritDoc}
     */
    public void configure(Configuration config) throws NodeConfigurationException {
        try {
            // Name uses the one-argument getAttribute, whose ConfigurationException is rewrapped;
            // the other attributes default to null.
            addValue(CONFIG_NAME, config.getAttribute(CONFIG_NAME));
            addValue(CONFIG_DIR, config.getAttribute(CONFIG_DIR, null));
            addValue(CONFIG_PREFIX, config.getAttribute(CONFIG_PREFIX, null));
            addValue(CONFIG_INHERITABLE, config.getAttribute(CONFIG_INHERITABLE, null));

            BuildFileSetPatterns includePatterns = new BuildFileSetPatterns(getProject());
            BuildFileSetPatterns excludePatterns = new BuildFileSetPatterns(getProject());
            // Both pattern nodes are added even with no children, so after configure the getters
            // return their lists instead of the empty list.
            addNode(CONFIG_INCLUDE, includePatterns);
            addNode(CONFIG_EXCLUDE, excludePatterns);

            Configuration[] subConfigs = config.getChildren();

            for (int i = 0; i < subConfigs.length; ++i) {
                Configuration subConfig = subConfigs[i];

                if (subConfig.getName().equals(CONFIG_INCLUDE)) {
                    // Each include or exclude child adds one pattern to the same node, so repeated
                    // elements accumulate.
                    includePatterns.configure(subConfig);
                } else if (subConfig.getName().equals(CONFIG_EXCLUDE)) {
                    excludePatterns.configure(subConfig);
                } else {
                    // Any child other than include or exclude is rejected.
                    throw new NodeConfigurationException("Unknown element "
                                                         + subConfig.getName() + " at "
                                                         + subConfig.getLocation());
                }
            }
        } catch (AntxExpressionException e) {
            throw new NodeConfigurationException(e);
        } catch (ConfigurationException e) {
            throw new NodeConfigurationException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        // Uses the resolved directory; an empty string when no dir is set.
        return getDir() == null ? "" : getDir().toString();
    }
}
