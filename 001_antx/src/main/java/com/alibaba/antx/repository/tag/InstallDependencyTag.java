/*
 * Adds a dependency URI, taken unchanged from the uri attribute, to the library being built by the
 * nearest enclosing install tag.
 */
package com.alibaba.antx.repository.tag;

import com.alibaba.antx.jelly.tag.antx.AntxTagSupport;
import com.alibaba.antx.repository.module.Library;

import org.apache.commons.jelly.JellyTagException;
import org.apache.commons.jelly.XMLOutput;

public class InstallDependencyTag extends AntxTagSupport {
	/*
	 * ============================================================= * instance
	 * properties * =============================================================
	 */
	private String libraryURI;

	/*
	 * ============================================================= * property
	 * setters * =============================================================
	 */
	public void setUri(String libraryURI) {
		this.libraryURI = libraryURI;
	}

	/*
	 * ============================================================= * tag
	 * methods * =============================================================
	 */
	public void doTag(XMLOutput output) throws JellyTagException {
		// The enclosing install tag creates its library before running its body, so when this tag
		// is nested inside it getLibrary returns that library. Outside it, the lookup yields null
		// and the tag fails with a JellyTagException.
		InstallLibraryTag installLibraryTag = (InstallLibraryTag) findAncestorWithClass(InstallLibraryTag.class);

		if (installLibraryTag == null)
			throw new JellyTagException("<required> must be inside <installLibrary>");

		Library library = installLibraryTag.getLibrary();

		library.addDependency(libraryURI);
	}
}
