package com.alibaba.antx.pom.build;

/**
 * The base type of all section nodes
 */
public interface SectionNode {
	/**
	 * Return the section
	 * 
	 * @return The section
	 */
	public Section getSection();

	/**
	 * Set the section
	 * 
	 * @param section
	 *            The section
	 */
	public void setSection(Section section);

	/**
	 * Return the name
	 * 
	 * @return The name
	 */
	public String getName();
}
