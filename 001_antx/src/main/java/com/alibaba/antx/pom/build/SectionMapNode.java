package com.alibaba.antx.pom.build;

import com.alibaba.antx.pom.core.MapNode;
import com.alibaba.antx.pom.project.Project;

/**
 * The section map node
 */
public abstract class SectionMapNode extends MapNode implements SectionNode {
	/**
	 * The build section
	 */
	private Section section;

	/**
	 * The constructor
	 */
	public SectionMapNode() {
		super();
	}

	/**
	 * The constructor with project
	 * 
	 * @param project
	 *            The project
	 */
	public SectionMapNode(Project project) {
		super(project);
	}

	/**
	 * The constructor with project and inheritable mode
	 * 
	 * @param project
	 *            The project
	 * @param inheritable
	 *            the inheritable mode
	 */
	public SectionMapNode(Project project, boolean inheritable) {
		super(project, inheritable);
	}

	/**
	 * Return the section
	 * 
	 * @return The section
	 */
	public Section getSection() {
		// Null until a section is attached by SectionNodeFactory or Section.addNode.
		return section;
	}

	/**
	 * Set the section
	 * 
	 * @param section
	 *            The section
	 */
	public void setSection(Section section) {
		// Needed so the node can look up sibling nodes of its section by name, as BuildFileSets
		// does for libsets.
		this.section = section;
	}
}
