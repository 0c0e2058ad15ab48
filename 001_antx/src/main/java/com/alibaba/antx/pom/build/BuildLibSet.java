/*
 * Stores one named libset for a build section. configure reads the required name attribute and
 * sends every "include" child to a single BuildLibSetPatterns node kept under the "include" key;
 * any other child element is rejected. getIncludePatterns hands those patterns to callers such as
 * BuildFileSets, and getIncludes joins them into readable text.
 */
package com.alibaba.antx.pom.build;

import com.alibaba.antx.AntxExpressionException;
import com.alibaba.antx.pom.NodeConfigurationException;
import com.alibaba.antx.pom.core.Value;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The build libset node
 */
public class BuildLibSet extends SectionMapNode {
	/**
	 * The libset name
	 */
	public static final String CONFIG_NAME = "name";

	/**
	 * The libset contents
	 */
	public static final String CONFIG_INCLUDE = "include";

	/**
	 * Return the libset name
	 * 
	 * @return The name
	 */
	public String getName() {
		return getStringValue(CONFIG_NAME);
	}

	/**
	 * Return the includes
	 * 
	 * @return A comma separated string
	 */
	public String getIncludes() {
		StringBuffer includes = new StringBuffer();
		for (Iterator i = getIncludePatterns().iterator(); i.hasNext();) {
			// Each entry is treated as a Value and evaluated, so patterns "a" and "b" give "a, b".
			Value pattern = (Value) i.next();
			if (includes.length() > 0) {
				includes.append(", ");
			}
			includes.append(pattern.evaluateAsString());
		}
		return includes.toString();
	}

	/**
	 * Return the include patterns
	 * 
	 * @return The patterns
	 */
	public List getIncludePatterns() {
		BuildLibSetPatterns patterns = (BuildLibSetPatterns) getNode(CONFIG_INCLUDE);
		// Before configure has run, no include node exists, so an empty list is returned instead
		// of null.
		return patterns == null ? Collections.EMPTY_LIST : patterns.getPatterns();
	}

	/**
	 * Configure
	 * 
	 * @param config
	 *            The configuration
	 */
	public void configure(Configuration config) throws NodeConfigurationException {
		// A missing name attribute and expression errors are both rethrown as
		// NodeConfigurationException.
		try {
			// The name
			addValue(CONFIG_NAME, config.getAttribute(CONFIG_NAME));

			// The contents
			BuildLibSetPatterns includePatterns = new BuildLibSetPatterns(getProject());
			// The node is registered before the children are read, so a libset with no include
			// elements still has an empty pattern node.
			addNode(CONFIG_INCLUDE, includePatterns);

			Configuration[] subConfigs = config.getChildren();
			for (int i = 0; i < subConfigs.length; ++i) {
				Configuration subConfig = subConfigs[i];
				if (subConfig.getName().equals(CONFIG_INCLUDE)) {
					includePatterns.configure(subConfig);
				} else {
					throw new NodeConfigurationException("Unknown element " + subConfig.getName() + " at " +
							subConfig.getLocation());
				}
			}
		} catch (AntxExpressionException e) {
			throw new NodeConfigurationException(e);
		} catch (ConfigurationException e) {
			throw new NodeConfigurationException(e);
		}
	}
}
