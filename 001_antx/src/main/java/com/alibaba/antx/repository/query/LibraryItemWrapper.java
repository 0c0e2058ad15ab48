/*
 * A LibraryItem that delegates every operation to a wrapped item while remembering the URI through
 * which the query reached it. When that URI is a LibraryURIWrapper, getDependency exposes its
 * BuildDependency. evaluate wraps the evaluated result again so the URI is kept.
 */
package com.alibaba.antx.repository.query;

import com.alibaba.antx.AntxExpressionException;
import com.alibaba.antx.pom.build.BuildDependency;
import com.alibaba.antx.pom.project.Project;
import com.alibaba.antx.repository.module.Library;
import com.alibaba.antx.repository.module.LibraryItem;
import com.alibaba.antx.repository.module.LibraryURI;
import com.alibaba.antx.util.FileObject;
import com.alibaba.antx.util.SimpleXMLWriter;

import java.util.Map;

import org.apache.commons.digester.RuleSet;
import org.xml.sax.SAXException;

/**
 * A LibraryItemWrapper.
 */

public class LibraryItemWrapper extends LibraryItem {
	// --------------------------------------------------------- private fields

	private LibraryItem libraryItem;

	/**
	 * The URI as reached by the query, which may carry a version overridden from the project
	 * group.
	 */
	private LibraryURI libraryURI;

	// ------------------------------------------------------------ constructors

	public LibraryItemWrapper(LibraryItem libraryItem, LibraryURI libraryURI) {
		this.libraryItem = libraryItem;
		this.libraryURI = libraryURI;
	}

	// ---------------------------------------------------------- public methods

	public LibraryItem getLibraryItem() {
		return libraryItem;
	}

	public LibraryURI getLibraryURI() {
		return libraryURI;
	}

	public BuildDependency getDependency() {
		// Returns null for a plain LibraryURI.
		if (libraryURI instanceof LibraryURIWrapper) {
			return ((LibraryURIWrapper) libraryURI).getDependency();
		} else {
			return null;
		}
	}

	// ----------------------------------------------------- instance properties

	public LibraryItem evaluate(Project project)
		throws AntxExpressionException {
		// The wrapper itself is unchanged; a new wrapper with the same URI is returned around the
		// evaluated item.
		LibraryItem item = libraryItem.evaluate(project);

		return new LibraryItemWrapper(item, libraryURI);
	}

	public Library getLibrary() {
		return libraryItem.getLibrary();
	}

	public String getPath(String type) {
		return libraryItem.getPath(type);
	}

	public Map getProperties() {
		return libraryItem.getProperties();
	}

	public String getProperty(String name) {
		return libraryItem.getProperty(name);
	}

	public String getProperty(String name, String defaultValue) {
		return libraryItem.getProperty(name, defaultValue);
	}

	public RuleSet getRuleSet() {
		return libraryItem.getRuleSet();
	}

	// -------------------------------------------------------- public methods

	public void save(SimpleXMLWriter writer, FileObject moduleDir)
		throws SAXException {
		// save, delete and the setters act on the wrapped item, so their effects are visible
		// through both objects.
		libraryItem.save(writer, moduleDir);
	}

	public void delete(FileObject moduleDir) {
		libraryItem.delete(moduleDir);
	}

	public void setLibrary(Library library) {
		libraryItem.setLibrary(library);
	}

	public void setProperty(String name, String value) {
		libraryItem.setProperty(name, value);
	}
}
