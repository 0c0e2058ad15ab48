/*
 * Holds the patterns of one include or exclude list of a fileset as Value nodes. Each configure
 * call adds a single pattern, so the fileset calls it once for each matching child element.
 */
package com.alibaba.antx.pom.build;

import com.alibaba.antx.AntxExpressionException;
import com.alibaba.antx.pom.NodeConfigurationException;
import com.alibaba.antx.pom.core.SetNode;
import com.alibaba.antx.pom.project.Project;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

import java.util.List;

/**
 * Represents a pattern list in filesets.
 * 
 */
public class BuildFileSetPatterns extends SetNode {
    public static final String CONFIG_PATTERN_NAME = "name";

    /**
     * Creates empty <code>BuildFileSetPatterns</code> object.
     */
    public BuildFileSetPatterns() {
    }

    /**
     * Creates empty <code>BuildFileSetPatterns</code> object.
     * 
     * @param project the associated project object
     */
    public BuildFileSetPatterns(Project project) {
        super(project);
    }

    public List getPatterns() {
        return getList();
    }

    /**
     * {@inheritDoc}
     */
    public void configure(Configuration config) throws NodeConfigurationException {
        try {
            // Element text takes precedence. Only when there is none is the required name
            // attribute read, and a missing attribute raises ConfigurationException, which is
            // wrapped here.
            String value = config.getValue(null);

            if (value == null) {
                value = config.getAttribute(CONFIG_PATTERN_NAME);
            }

            // The pattern is stored as an expression, so a parse failure surfaces as
            // AntxExpressionException.
            addValue(value);
        } catch (AntxExpressionException e) {
            throw new NodeConfigurationException(e);
        } catch (ConfigurationException e) {
            throw new NodeConfigurationException(e);
        }
    }
}
