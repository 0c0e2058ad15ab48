package com.alibaba.antx.pom.build;

import com.alibaba.antx.AntxExpressionException;
import com.alibaba.antx.pom.NodeConfigurationException;
import com.alibaba.antx.util.FileUtil;
import com.alibaba.antx.util.StringUtil;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

import java.io.File;

/**
 * The build property node
 */
public class BuildProperty extends SectionMapNode {
	/**
	 * The name element
	 */
	public static final String CONFIG_NAME = "name";

	/**
	 * The value element
	 */
	public static final String CONFIG_VALUE = "value";

	/**
	 * The location element
	 */
	public static final String CONFIG_LOCATION = "location";

	/**
	 * Return the name
	 * 
	 * @return The name
	 */
	public String getName() {
		return getStringValue(CONFIG_NAME);
	}

	/**
	 * Return the value
	 * 
	 * @return The value
	 */
	public String getValue() {
		// The location flag is set only when the value came from the location attribute. The path
		// is then resolved against the project basedir.
		if (getBooleanValue(CONFIG_LOCATION)) {
			return getFile().getAbsolutePath();
		} else {
			return getStringValue(CONFIG_VALUE);
		}
	}

	/**
	 * Return the file
	 * 
	 * @return The file
	 */
	public File getFile() {
		String path = getStringValue(CONFIG_VALUE);
		if (StringUtil.isEmpty(path)) {
			return null;
		} else {
			// Relative paths are resolved against the project basedir before normalization.
			return FileUtil.normalizeFile(FileUtil.normalizeAbsolutePath(FileUtil.getFile(
					getProject().getContext().getBasedir(), path).getAbsolutePath()));
		}
	}

	// configure

	/**
	 * Configure
	 * 
	 * @param config
	 *            The configuration
	 */
	public void configure(Configuration config) throws NodeConfigurationException {
		try {
			// The name
			addValue(CONFIG_NAME, config.getAttribute(CONFIG_NAME));

			// The value
			String value = config.getAttribute(CONFIG_VALUE, null);
			// Precedence is the value attribute, then the location attribute, then the element
			// text. Empty strings count as missing.
			if (StringUtil.isEmpty(value)) {
				value = config.getAttribute(CONFIG_LOCATION, null);
				if (!StringUtil.isEmpty(value)) {
					addValue(CONFIG_LOCATION, "true");
				}
			}
			if (StringUtil.isEmpty(value)) {
				value = config.getValue(null);
			}
			// Stores null when none of the three sources gives a value.
			addValue(CONFIG_VALUE, value);
		} catch (AntxExpressionException e) {
			throw new NodeConfigurationException(e);
		} catch (ConfigurationException e) {
			throw new NodeConfigurationException(e);
		}
	}

	/**
	 * Return the value as a string
	 * 
	 * @return The string value
	 */
	public String toString() {
		String value = getValue();
		// Never returns null; a missing value prints as an empty string.
		return value == null ? "" : value;
	}
}
