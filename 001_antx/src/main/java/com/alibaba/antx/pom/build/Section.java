package com.alibaba.antx.pom.build;

import com.alibaba.antx.pom.NodeConfigurationException;
import com.alibaba.antx.pom.core.Configurable;
import com.alibaba.antx.pom.core.MapNode;
import com.alibaba.antx.pom.core.Node;
import com.alibaba.antx.pom.core.UniqueNode;
import com.alibaba.antx.pom.project.Project;
import com.alibaba.antx.util.StringUtil;
import org.apache.avalon.framework.configuration.Configuration;

import java.util.HashMap;
import java.util.Map;

/**
 * The build section
 */
public class Section extends MapNode implements UniqueNode {
	/**
	 * Make a key from the names
	 * 
	 * @param profileName
	 *            The profile name
	 * @param sectionName
	 *            The section name
	 * @return The key
	 */
	public static Key getKey(String profileName, String sectionName) {
		// Null names become empty, so this key equals the key of a section created with null
		// names.
		return new Key(profileName, sectionName);
	}

	/**
	 * The node aliases (key is valid node name).
	 */
	private Map aliases = new HashMap();

	/**
	 * The profile name
	 */
	private String profileName;

	/**
	 * The section name
	 */
	private String sectionName;

	/**
	 * The constructor
	 */
	public Section() {
		super();
	}

	/**
	 * The constructor
	 * 
	 * @param project
	 *            The project
	 * @param profileName
	 *            The profile name
	 * @param sectionName
	 *            The section name
	 */
	public Section(Project project, String profileName, String sectionName) {
		super(project);

		// Null is stored as an empty string, so Key equality and hashCode never see null.
		setProfileName(profileName);
		setSectionName(sectionName);
	}

	/**
	 * Return the profile name
	 * 
	 * @return The profile name
	 */
	public String getProfileName() {
		return profileName;
	}

	/**
	 * Check if in the default profile
	 * 
	 * @return True if in the default profile
	 */
	public boolean isDefaultProfile() {
		// An empty profile name marks the default profile.
		return StringUtil.isEmpty(profileName);
	}

	/**
	 * Set the profile name
	 * 
	 * @param profileName
	 *            The profile name
	 */
	public void setProfileName(String profileName) {
		if (profileName == null) {
			profileName = "";
		}
		this.profileName = profileName;
	}

	/**
	 * Return the section name
	 * 
	 * @return The section name
	 */
	public String getSectionName() {
		return sectionName;
	}

	/**
	 * Check if in the default section
	 * 
	 * @return True if in the default section
	 */
	public boolean isDefaultSection() {
		return StringUtil.isEmpty(sectionName);
	}

	/**
	 * Set the section name
	 * 
	 * @param sectionName
	 *            The section name
	 */
	public void setSectionName(String sectionName) {
		if (sectionName == null) {
			sectionName = "";
		}
		this.sectionName = sectionName;
	}

	// Add/get nodes

	/**
	 * Add a new node
	 * 
	 * @param name
	 *            The node name
	 * @param node
	 *            The node
	 */
	protected void addNode(String name, Node node) {
		// Put the node as usual
		if (node != null) {
			super.addNode(name, node);

			// Make a copy of name in case that the original name contains invalid identifier chars (e.g. "my.xyz")
			aliases.put(StringUtil.getValidIdentifier(name), node);

			// Set section
			if (node instanceof SectionNode) {
				((SectionNode) node).setSection(this);
			}
		}
	}

	/**
	 * Return the node
	 * 
	 * @param name
	 *            The name
	 * @return Node The node
	 */
	protected Node getNode(String name) {
		// Exact name first, then the identifier alias. Two names sharing one alias resolve to
		// whichever was added last.
		Node node = super.getNode(name);
		if (node == null) {
			// Use aliases
			node = (Node) aliases.get(StringUtil.getValidIdentifier(name));
		}
		return node;
	}

	/**
	 * The "get" function
	 * 
	 * @param name
	 *            The name
	 * @return Node The node
	 */
	public Object get(String name) {
		// Public form of the exact-name-then-alias lookup.
		return getNode(name);
	}

	/**
	 * Return the dependencies
	 * 
	 * @return The dependencies
	 */
	public BuildDependencies getDependencies() {
		// Returns null when the section has no "dependencies" node.
		return (BuildDependencies) getNode(BuildDependencies.DEPENDENCIES_NAME);
	}

	// UniqueNode operations

	/**
	 * Return the invariant key
	 * 
	 * @return The key
	 */
	public Object getUniqueKey() {
		// A new key is built on each call, and keys compare by value.
		return new Key(this);
	}

	// Configuration

	/**
	 * Configure the section
	 * 
	 * @param config
	 *            The configuration
	 */
	public void configure(Configuration config) throws NodeConfigurationException {
		// The name
		String nodeName = config.getName();

		// The instance
		SectionNode sectionNode = SectionNodeFactory.getInstance().getSectionNode(nodeName, this);

		// Node
		Node node = (Node) sectionNode;

		// Configuration must come first, because the node's name is read from its own
		// configuration just below.
		if (node instanceof Configurable) {
			((Configurable) node).configure(config);
		}

		String name = sectionNode.getName();
		// Names that are missing or empty are rejected, since they could not be looked up later.
		if (StringUtil.isEmpty(name)) {
			throw new NodeConfigurationException("Missing node name at " + config.getLocation());
		}

		// The lookup also checks aliases, so a name whose valid-identifier form matches an
		// existing node counts as taken.
		if (getNode(name) != null) {
			throw new NodeConfigurationException("Node \"" + name + "\" already exists at " + config.getLocation());
		}

		// Add to the section
		addNode(name, node);
	}

	// Copy the instance

	/**
	 * Create the new instance
	 * 
	 * @param project
	 *            The project
	 * @return Section The clone
	 */
	protected Node create(Project project) throws NodeConfigurationException {
		// Profile and section names define the unique key, so the copy must keep them.
		Section section = (Section) super.create(project);
		section.setProfileName(getProfileName());
		section.setSectionName(getSectionName());
		return section;
	}

	/**
	 * Return as a string
	 * 
	 * @return String The string
	 */
	public String toString() {
		return "Section[profile=" + getProfileName() + ", section=" + getSectionName() + "]";
	}

	/**
	 * The invariant key of build section
	 */
	public static class Key {
		/**
		 * The profile name
		 */
		private String profileName;

		/**
		 * The section name
		 */
		private String sectionName;

		/**
		 * The constructor
		 * 
		 * @param section
		 *            The section to make key
		 */
		public Key(Section section) {
			// No null conversion is needed here, because the Section setters already replace null
			// with an empty string.
			profileName = section.getProfileName();
			sectionName = section.getSectionName();
		}

		/**
		 * The constructor with name
		 * 
		 * @param profileName
		 *            The profile name
		 * @param sectionName
		 *            The section name
		 */
		public Key(String profileName, String sectionName) {
			this.profileName = profileName == null ? "" : profileName;
			this.sectionName = sectionName == null ? "" : sectionName;
		}

		/**
		 * Return the profile name
		 * 
		 * @return The profile name
		 */
		public String getProfileName() {
			return profileName;
		}

		/**
		 * Return the section name
		 * 
		 * @return The section name
		 */
		public String getSectionName() {
			return sectionName;
		}

		/**
		 * Test the equivalence
		 * 
		 * @param other
		 *            The other object
		 * @return Equivalence test result
		 */
		public boolean equals(Object other) {
			if (other == this) {
				return true;
			} else {
				if (!(other instanceof Key)) {
					return false;
				} else {
					Key otherKey = (Key) other;
					// Neither constructor leaves a name null, so equals needs no null checks.
					return getProfileName().equals(otherKey.getProfileName()) &&
							getSectionName().equals(otherKey.getSectionName());
				}
			}
		}

		/**
		 * Return the object hash code
		 * 
		 * @return Hash code
		 */
		public int hashCode() {
			// Equal keys hash alike. Note that swapping the profile and section names gives the
			// same hash but unequal keys.
			return getProfileName().hashCode() ^ getSectionName().hashCode();
		}

		/**
		 * Return the string
		 * 
		 * @return The string
		 */
		public String toString() {
			return "SectionKey[profile=" + getProfileName() + ", section=" + getSectionName() + "]";
		}
	}
}
