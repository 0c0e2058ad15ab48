package com.alibaba.antx.pom.build;

import com.alibaba.antx.AntxRuntimeException;
import com.alibaba.antx.pom.NodeConfigurationException;
import com.alibaba.antx.pom.core.Node;
import com.alibaba.antx.util.collection.ExtendedProperties;

import java.io.IOException;
import java.util.Properties;

/**
 * The section node factory
 */
public class SectionNodeFactory {
	/**
	 * The build type definition file
	 */
	public static final String BUILD_TYPE_DEFINITIONS = "com/alibaba/antx/pom/build/build.properties";

	/**
	 * The instance object
	 */
	private static final SectionNodeFactory instance = new SectionNodeFactory();

	/**
	 * The section node type map
	 */
	private final Properties nodeTypes;

	/**
	 * The constructor
	 */
	protected SectionNodeFactory() {
		ExtendedProperties props = new ExtendedProperties();
		try {
			// Loaded once, when the class initializes. An IOException here surfaces as an
			// initialization error, and every later use of the factory then fails as well.
			props.load(Section.class.getClassLoader().getResource(BUILD_TYPE_DEFINITIONS));
		} catch (IOException e) {
			throw new AntxRuntimeException(e);
		}
		nodeTypes = props;
	}

	/**
	 * Return the instance
	 * 
	 * @return The instance
	 */
	public static SectionNodeFactory getInstance() {
		return instance;
	}

	/**
	 * Return the section node
	 * 
	 * @param nodeName
	 *            The node name
	 * @param section
	 *            The section
	 * @return The section node
	 */
	public SectionNode getSectionNode(String nodeName, Section section) throws NodeConfigurationException {
		// The properties map a configuration element name to a fully qualified node class name.
		// Unmapped element names are rejected.
		String nodeClassName = nodeTypes.getProperty(nodeName);
		if (nodeClassName == null) {
			throw new NodeConfigurationException("Unknown section node " + nodeName);
		}

		Class nodeClass = null;
		Node node = null;
		SectionNode sectionNode = null;

		try {
			// Class.forName resolves the class with the loader of this factory class.
			nodeClass = Class.forName(nodeClassName);
		} catch (ClassNotFoundException e) {
			throw new NodeConfigurationException("Section node class not found", e);
		}

		try {
			// The class needs an accessible no-argument constructor. It must implement both Node
			// and SectionNode, or the failed cast is reported as a configuration error.
			node = (Node) nodeClass.newInstance();
			node.setProject(section.getProject());
			sectionNode = (SectionNode) node;
			// The section is attached before Section.configure runs configure on the node. This
			// lets the node reach its section while being configured, before the section stores
			// it.
			sectionNode.setSection(section);
			return sectionNode;
		} catch (InstantiationException e) {
			throw new NodeConfigurationException(e);
		} catch (IllegalAccessException e) {
			throw new NodeConfigurationException(e);
		} catch (ClassCastException e) {
			throw new NodeConfigurationException(e);
		}
	}
}
