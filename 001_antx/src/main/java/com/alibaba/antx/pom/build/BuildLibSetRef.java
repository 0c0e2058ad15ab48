package com.alibaba.antx.pom.build;

import com.alibaba.antx.AntxExpressionException;
import com.alibaba.antx.pom.NodeConfigurationException;
import com.alibaba.antx.pom.core.MapNode;
import com.alibaba.antx.pom.core.Node;
import com.alibaba.antx.pom.project.Project;
import org.apache.avalon.framework.configuration.Configuration;

/**
 * The reference to a build libset
 */
public class BuildLibSetRef extends MapNode {
	/**
	 * The mode attribute
	 */
	public static final String CONFIG_MODE = "mode";

	/**
	 * The prefix attribute
	 */
	public static final String CONFIG_PREFIX = "prefix";

	/**
	 * The type
	 */
	private int type;

	/**
	 * The referenced libset name
	 */
	private String libsetName;

	/**
	 * The constructor
	 */
	public BuildLibSetRef() {
		super();
	}

	/**
	 * The constructor with project
	 * 
	 * @param libsetName
	 *            The referenced libset name
	 * @param type
	 *            The include type
	 * @param project
	 *            The project
	 */
	public BuildLibSetRef(String libsetName, int type, Project project) throws AntxExpressionException {
		super(project, true);
		// BuildFileSets ignores the ref unless this equals LIBSET_TYPE_INCLUDE.
		this.type = type;
		this.libsetName = libsetName;
	}

	/**
	 * Return the mode
	 * 
	 * @return The mode
	 */
	public String getMode() {
		return getStringValue(CONFIG_MODE);
	}

	/**
	 * Return the prefix
	 * 
	 * @return The prefix
	 */
	public String getPrefix() {
		return getStringValue(CONFIG_PREFIX);
	}

	/**
	 * Return the referenced libset name
	 * 
	 * @return The referenced libset name
	 */
	public String getLibsetName() {
		return libsetName;
	}

	/**
	 * Return the include type
	 * 
	 * @return The include type
	 */
	public int getIncludeType() {
		return type;
	}

	// configure

	/**
	 * Configure
	 * 
	 * @param config
	 *            The configuration
	 */
	public void configure(Configuration config) throws NodeConfigurationException {
		// Mode and prefix are optional and are stored as null when absent. BuildFileSets then runs
		// the query with default options and builds files without a prefix.
		try {
			// The mode
			addValue(CONFIG_MODE, config.getAttribute(CONFIG_MODE, null));

			// The prefix
			addValue(CONFIG_PREFIX, config.getAttribute(CONFIG_PREFIX, null));
		} catch (AntxExpressionException e) {
			throw new NodeConfigurationException(e);
		}
	}

	// create

	/**
	 * Create a new node
	 * 
	 * @param project
	 *            The project
	 * @return The new node
	 */
	protected Node create(Project project) throws NodeConfigurationException {
		try {
			// Rebuilt for the new project with the same libset name and include type.
			return new BuildLibSetRef(libsetName, type, project);
		} catch (AntxExpressionException aee) {
			throw new NodeConfigurationException(aee);
		}
	}
}
