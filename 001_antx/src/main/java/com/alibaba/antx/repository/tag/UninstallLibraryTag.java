/*
 * Removes a library from a repository. doTag runs its body first, then builds the library URI from
 * the uri attribute plus every extra attribute as a query parameter, and can optionally pass it
 * through Module.fixLibraryURI with the current project's id. It finds the library in the named
 * repository or through the repository manager. A found library is uninstalled from its own
 * module's repository and named on the output. A missing library ends the tag quietly.
 */
package com.alibaba.antx.repository.tag;

import com.alibaba.antx.AntxException;
import com.alibaba.antx.jelly.tag.antx.AntxDynaTagSupport;
import com.alibaba.antx.repository.Repository;
import com.alibaba.antx.repository.RepositoryManager;
import com.alibaba.antx.repository.module.Library;
import com.alibaba.antx.repository.module.LibraryURI;
import com.alibaba.antx.repository.module.LibraryURIBuilder;
import com.alibaba.antx.repository.module.Module;
import com.alibaba.antx.util.StringUtil;
import com.alibaba.toolkit.util.typeconvert.Convert;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.jelly.JellyTagException;
import org.apache.commons.jelly.XMLOutput;
import org.xml.sax.SAXException;

public class UninstallLibraryTag extends AntxDynaTagSupport {
	/*
	 * ============================================================= * instance
	 * properties * =============================================================
	 */
	private String repositoryName;
	private String libraryURI;
	private Library library;
	/**
	 * When true, the built URI and the project id go through Module.fixLibraryURI before the
	 * lookup.
	 */
	private boolean relativeURI = false;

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

	public void setRelativeURI(boolean relativeURI) {
		this.relativeURI = relativeURI;
	}

	/**
	 * relativeURI is converted from the raw value rather than its string form. Other attributes
	 * that are not matched here become query parameters.
	 */
	public void setAttribute(String name, Object value) {
		if (value != null) {
			String strValue = Convert.asString(value);

			if ("uri".equals(name))
				setUri(strValue);
			else if ("repository".equals(name))
				setRepository(strValue);
			else if ("relativeURI".equals(name))
				setRelativeURI(Convert.asBoolean(value));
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
		invokeBody(output);

		LibraryURIBuilder uriBuilder = new LibraryURIBuilder();

		if (!StringUtil.isEmpty(libraryURI))
			uriBuilder.setLibraryURI(libraryURI);

		for (Iterator i = getAttributes().entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			uriBuilder.addQuery((String) entry.getKey(), (String) entry.getValue());
		}

		String moduleId = getAntxContext().getProject().getId();
		LibraryURI uri = uriBuilder.toLibraryURI();

		if (relativeURI)
			uri = Module.fixLibraryURI(uri, moduleId);

		RepositoryManager repositoryManager = getAntxContext().getRepositoryManager();

		try {
			// Without a repository name, the manager's findLibrary does the search. With a name,
			// an unknown repository fails the tag instead of falling back to that search.
			if (StringUtil.isEmpty(repositoryName)) {
				library = repositoryManager.findLibrary(uri);
			} else {
				Repository repository = repositoryManager.getRepository(repositoryName);

				if (repository == null)
					throw new JellyTagException("Couldn't find repository name " + repositoryName);

				library = repository.getLibrary(uri);
			}
		} catch (AntxException e) {
			throw new JellyTagException(e);
		}

		// Not finding the library is no error: nothing is written and nothing is removed.
		if (library == null)
			return;

		// The repository comes from the library's module, so without a name the uninstall goes to
		// whichever repository findLibrary found it in.
		Repository repository = library.getModule().getRepository();

		try {
			output.write("Uninstalling " + library.getURI() + "\n");
			repository.uninstallLibrary(library, getAntxContext().getProject());
		} catch (AntxException e) {
			throw new JellyTagException(e);
		} catch (SAXException e) {
			throw new JellyTagException(e);
		}
	}
}
