/*
 * Installs a library into a named repository, or the local one by default, under a module whose id
 * is the current project's id. doTag builds the library URI from the uri attribute, with each
 * extra attribute added as a query parameter. It then creates the library and runs the body so
 * nested item and required tags can fill it through getLibrary. After that it looks up the
 * repository, fetches or creates the module, adds the library and installs the module.
 */
package com.alibaba.antx.repository.tag;

import com.alibaba.antx.AntxException;
import com.alibaba.antx.jelly.tag.antx.AntxDynaTagSupport;
import com.alibaba.antx.repository.Repository;
import com.alibaba.antx.repository.RepositoryManager;
import com.alibaba.antx.repository.module.Library;
import com.alibaba.antx.repository.module.LibraryURIBuilder;
import com.alibaba.antx.repository.module.Module;
import com.alibaba.antx.util.StringUtil;
import com.alibaba.toolkit.util.typeconvert.Convert;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.jelly.JellyTagException;
import org.apache.commons.jelly.XMLOutput;

public class InstallLibraryTag extends AntxDynaTagSupport {
	/*
	 * ============================================================= * instance
	 * properties * =============================================================
	 */
	private String repositoryName;
	private String libraryURI;
	/**
	 * Set at the start of doTag and read by nested tags while the body runs; it is null before
	 * that.
	 */
	private Library library;
	private String libraryVar;

	/*
	 * ============================================================= * property
	 * setters * =============================================================
	 */
	public void setRepository(String repositoryName) {
		this.repositoryName = repositoryName;
	}

	public void setUri(String libraryURI) {
		this.libraryURI = libraryURI;
	}

	public void setVar(String libraryVar) {
		this.libraryVar = libraryVar;
	}

	/**
	 * Attributes other than uri, repository and var are kept as strings and later become query
	 * parameters of the library URI. Null values are ignored.
	 */
	public void setAttribute(String name, Object value) {
		if (value != null) {
			String strValue = Convert.asString(value);

			if ("uri".equals(name))
				setUri(strValue);
			else if ("repository".equals(name))
				setRepository(strValue);
			else if ("var".equals(name))
				setVar(strValue);
			else
				super.setAttribute(name, strValue);
		}
	}

	/*
	 * ============================================================= * property
	 * getters * =============================================================
	 */
	public Library getLibrary() {
		return library;
	}

	/*
	 * ============================================================= * tag
	 * methods * =============================================================
	 */
	public void doTag(XMLOutput output) throws JellyTagException {
		if (StringUtil.isEmpty(repositoryName))
			repositoryName = RepositoryManager.LOCAL_REPOSITORY;

		LibraryURIBuilder uriBuilder = new LibraryURIBuilder();

		if (!StringUtil.isEmpty(libraryURI))
			uriBuilder.setLibraryURI(libraryURI);

		for (Iterator i = getAttributes().entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			uriBuilder.addQuery((String) entry.getKey(), (String) entry.getValue());
		}

		library = new Library();
		library.setURI(uriBuilder.toLibraryURI());
		// The body must run after the library exists and before the install, so that child
		// additions are included. The repository is checked only afterwards, so the body still
		// runs even when the repository name is unknown.
		invokeBody(output);

		RepositoryManager repositoryManager = getAntxContext().getRepositoryManager();
		Repository repository = repositoryManager.getRepository(repositoryName);

		if (repository == null)
			throw new JellyTagException("Couldn't find repository name " + repositoryName);

		String moduleId = getAntxContext().getProject().getId();
		Module module;

		try {
			module = repository.getModule(moduleId);
		} catch (AntxException e) {
			throw new JellyTagException(e);
		}

		if (module == null)
			module = new Module(moduleId);

		module.addLibrary(library);

		try {
			repository.installModule(module);
		} catch (AntxException e) {
			throw new JellyTagException(e);
		}

		if (!StringUtil.isEmpty(libraryVar)) {
			Library newLibrary;

			// When var is set, the library is read back from the repository by its URI, and that
			// object, not the local one, goes into the context variable.
			try {
				newLibrary = repository.getLibrary(library.getURI());
			} catch (AntxException e) {
				throw new JellyTagException(e);
			}

			getContext().setVariable(libraryVar, newLibrary);
		}
	}
}
