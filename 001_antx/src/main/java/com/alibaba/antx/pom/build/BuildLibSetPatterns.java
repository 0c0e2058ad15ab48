package com.alibaba.antx.pom.build;

import com.alibaba.antx.AntxExpressionException;
import com.alibaba.antx.pom.NodeConfigurationException;
import com.alibaba.antx.pom.core.SetNode;
import com.alibaba.antx.pom.project.Project;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

import java.util.List;

/**
 * The include patterns of a build libset
 */
public class BuildLibSetPatterns extends SetNode {
	/**
	 * The pattern element
	 */
	public static final String CONFIG_PATTERN_URI = "uri";
	public static final String CONFIG_PATTERN_VERSION = "version";

	/**
	 * The pattern string
	 */
	private String uri;

	/**
	 * Return the uri
	 * 
	 * @return The pattern
	 */
	public String getUri() {
		// Each configure overwrites this, so it holds only the last configured entry.
		return uri;
	}

	/**
	 * The constructor
	 */
	public BuildLibSetPatterns() {
		super();
	}

	/**
	 * The constructor
	 * 
	 * @param project
	 *            The project
	 */
	public BuildLibSetPatterns(Project project) {
		super(project);
	}

	/**
	 * Return the list of patterns
	 * 
	 * @return The patterns
	 */
	public List getPatterns() {
		return getList();
	}

	/**
	 * Configure
	 * 
	 * @param config
	 *            The configuration
	 */
	public void configure(Configuration config) throws NodeConfigurationException {
		try {
			// Element text takes precedence over the uri attribute.
			String value = config.getValue(null);
			if (value == null) {
				value = config.getAttribute(CONFIG_PATTERN_URI);
			}

			String version = config.getAttribute(CONFIG_PATTERN_VERSION, null);
			try {
				if (version == null) {
					version = config.getAttribute(CONFIG_PATTERN_VERSION);
				}
				// For example uri "x" with version "1.0" becomes "x?version=1.0".
				uri = value + "?version=" + version;
			} catch (ConfigurationException e) {
				// When there is no version attribute, the plain uri is used.
				uri = value;
			}

			addValue(uri);
		} catch (AntxExpressionException e) {
			throw new NodeConfigurationException(e);
		} catch (ConfigurationException e) {
			throw new NodeConfigurationException(e);
		}
	}
}
