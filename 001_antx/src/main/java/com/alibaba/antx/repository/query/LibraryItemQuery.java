/*
 * Extends the library query to select library items. doSelectLibraryItems takes the selected
 * library URIs and walks each one depth-first through its dependencies, checking for version
 * conflicts and applying project-group version overrides. It collects each library's items,
 * wrapped with their URI, when they pass the optional JEXL filter. Finally it attains module
 * prereq goals and adds each item, evaluated against the project, to a set. The filter is
 * evaluated with this object as the context, filled per item by populateContext.
 */
package com.alibaba.antx.repository.query;

import com.alibaba.antx.AntxException;
import com.alibaba.antx.AntxExpressionException;
import com.alibaba.antx.pom.project.Project;
import com.alibaba.antx.pom.project.ProjectGroup;
import com.alibaba.antx.pom.project.ProjectItem;
import com.alibaba.antx.repository.module.Library;
import com.alibaba.antx.repository.module.LibraryItem;
import com.alibaba.antx.repository.module.LibraryURI;
import com.alibaba.antx.repository.module.LibraryURIBuilder;
import com.alibaba.antx.util.StringUtil;
import com.alibaba.toolkit.util.collection.ArrayHashSet;
import com.alibaba.toolkit.util.typeconvert.Convert;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.jexl.Expression;
import org.apache.commons.jexl.ExpressionFactory;

/**
 * Provide a library-item query capability.
 */

public class LibraryItemQuery extends LibraryQuery {
	/**
	 * When null, every item is accepted.
	 */
	private Expression libraryItemFilter;

	public LibraryItemQuery() {
		super();
	}

	public LibraryItemQuery(Project project) {
		super(project);
	}

	// --------------------------------------------------------- public methods

	public void setLibraryItemFilter(String expression) throws AntxExpressionException {
		try {
			// Any parse failure is rethrown as AntxExpressionException, and the previous filter is
			// then left in place.
			libraryItemFilter = ExpressionFactory.createExpression(expression);
		} catch (Exception e) {
			throw new AntxExpressionException(e);
		}
	}

	public Collection doSelectLibraryItems() throws QueryException {
		Collection libraries = doSelectLibraries();
		List libraryItemList = new ArrayList();
		// Shared across the whole walk, so a URI reached by several paths, or through a cycle, is
		// processed only once.
		Set processedLibraries = new HashSet();
		// Maps each URI with its version removed to the first full URI seen for it; this is used
		// for conflict detection.
		Map librariesNoVersion = new HashMap();
		Iterator libraryIterator = libraries.iterator();

		while (libraryIterator.hasNext()) {
			LibraryURI uri = (LibraryURI) libraryIterator.next();

			getLibraryItemsRecursive(uri, libraryItemList, processedLibraries, librariesNoVersion);
		}

		Set libraryItems = new ArrayHashSet(libraryItemList.size());
		Iterator itemIterator = libraryItemList.iterator();

		while (itemIterator.hasNext()) {
			LibraryItem libraryItem = (LibraryItem) itemIterator.next();

			try {
				// With ONLY_LIBRARY_DEPENDENCIES set, items belonging to the directly selected
				// libraries are skipped, so only items from dependencies remain.
				if (hasOption(QueryOption.ONLY_LIBRARY_DEPENDENCIES) && libraries.contains(libraryItem.getLibrary().getURI())) {
					continue;
				}

				// Prereq goals run once per item, so a module with several items has attainGoals
				// called for each of them.
				if (!hasOption(QueryOption.IGNORE_LIBRARY_PREREQS) && !StringUtil.isEmpty(libraryItem.getLibrary().getModule().getPrereqs())) {
					String goals = libraryItem.getLibrary().getModule().getPrereqs();
					Project project = getAntxJellyContext().getProject();

					getAntxJellyContext().getAntxSession().getPluginManager().attainGoals(goals, project);
				}

				// The evaluated item is added, not the raw one; duplicates are dropped under the
				// set's equality.
				libraryItems.add(libraryItem.evaluate(getProject()));
			} catch (AntxExpressionException e) {
				throw new QueryException(e);
			} catch (AntxException e) {
				throw new QueryException(e);
			}
		}

		return libraryItems;
	}

	// ------------------------------------------------------- private methods

	private void getLibraryItemsRecursive(
		LibraryURI uri, Collection libraryItems, Set processedLibraries,
		Map librariesNoVersion)
	throws QueryException {
		if (processedLibraries.contains(uri)) {
			return;
		}

		// Marked before recursing, so a cycle such as A to B to A stops when it returns to A.
		processedLibraries.add(uri);

		// 查找附属文件
		Library library;

		try {
			library = getRepositoryManager().findLibrary(uri);
		} catch (AntxException e) {
			throw new QueryException(e);
		}

		if (library == null) {
			if (hasOption(QueryOption.IGNORE_NON_EXISTENT_LIBRARIES)) {
				return;
			}

			// A missing library ends the query unless IGNORE_NON_EXISTENT_LIBRARIES is set.
			throw new LibraryNotFoundException("Library " + uri + " not found", uri);
		}

		// 检查版本唯一性
		Map query = uri.getQuery();
		LibraryURIBuilder uriNoVersionBuilder = uri.getBuilder();

		// With version removed, uriNoVersion identifies the library regardless of which version
		// was requested.
		uriNoVersionBuilder.getQuery().remove("version");

		LibraryURI uriNoVersion = uriNoVersionBuilder.toLibraryURI();
		LibraryURI uriExisting = (LibraryURI) librariesNoVersion.get(uriNoVersion);

		if (uriExisting != null) {
			Map queryExisting = uriExisting.getQuery();

			// Compares whole queries. For example, foo?version=1.0 followed by foo?version=2.0
			// share a key but their queries differ, so a conflict is thrown.
			if (!query.equals(queryExisting)) {
				throw new LibraryVersionConflictException(
					"Conflict libraries: " + uri + " and " + uriExisting + ", please check your dependencies");
			}
		} else {
			librariesNoVersion.put(uriNoVersion, uri);
		}

		// 依赖库
		if (!hasOption(QueryOption.IGNORE_LIBRARY_DEPENDENCIES)) {
			Iterator dependencyIterator = library.getDependencies().iterator();

			while (dependencyIterator.hasNext()) {
				LibraryURI dependencyURI = (LibraryURI) dependencyIterator.next();

				// check if the dependency should be overridden
				dependencyURI = checkOverrideDependency(dependencyURI, uri);

				getLibraryItemsRecursive(
					dependencyURI, libraryItems, processedLibraries, librariesNoVersion);
			}
		}

		// 附属文件
		Iterator libraryItemIterator = library.getLibraryItems().iterator();

		while (libraryItemIterator.hasNext()) {
			// Wrapping with the URI as reached, which may carry an overridden version, lets the
			// filter and callers see it.
			LibraryItem libraryItem = new LibraryItemWrapper(
					(LibraryItem) libraryItemIterator.next(), uri);

			if (accept(libraryItem)) {
				libraryItems.add(libraryItem);
			}
		}
	}

	private LibraryURI checkOverrideDependency(LibraryURI libraryURI, LibraryURI parentLibraryURI) {
		// Requires a project to be set.
		ProjectGroup projectGroup = getProject().getProjectGroup();
		ProjectItem projectItem = null;

		if (projectGroup != null) {
			projectItem = projectGroup.getProjectItem(libraryURI);
		}

		// Only external project items override a dependency. For example, foo?version=1.0 with a
		// project item version of 2.0 returns foo?version=2.0 and prints a warning. A missing
		// version on either side compares as "".
		if (projectItem != null && projectItem.isExternal()) {
			String libraryVersion = (String) libraryURI.getQuery().get("version");
			String projectItemVersion = projectItem.get("version");

			if (libraryVersion == null) {
				libraryVersion = "";
			}

			if (projectItemVersion == null) {
				projectItemVersion = "";
			}

			if (!libraryVersion.equals(projectItemVersion)) {
				// override
				LibraryURI newLibraryURI = libraryURI.getBuilder().addQuery("version", projectItemVersion).toLibraryURI();
				System.out.println(new StringBuffer().append(
						"WARN: The dependency of library \"")
						.append(parentLibraryURI)
						.append("\" is overrided by project.xml: \"")
						.append(libraryURI)
						.append("\" => \"")
						.append(newLibraryURI)
						.append("\"\n").toString());
				return newLibraryURI;
			}
		}

		return libraryURI;
	}

	private boolean accept(LibraryItem libraryItem)
	throws QueryException {
		boolean accept;

		if (libraryItemFilter == null) {
			accept = true;
		} else {
			populateContext(libraryItem);

			try {
				// The result goes through Convert.asBoolean, and any evaluation error becomes a
				// QueryException.
				accept = Convert.asBoolean(libraryItemFilter.evaluate(this));
			} catch (Exception e) {
				throw new QueryException(e);
			}
		}

		return accept;
	}

	private void populateContext(LibraryItem libraryItem) {
		// Resetting first prevents variables from the previous item from leaking into this
		// evaluation.
		initializeContext();

		// Item properties go in first, so "dep" and "uri" overwrite any properties with the same
		// names.
		getVars().putAll(libraryItem.getProperties());

		// the "uri" and "dep" are for the JEXL expression.

		if (libraryItem instanceof LibraryItemWrapper) {
			LibraryItemWrapper wrapper = (LibraryItemWrapper) libraryItem;

			getVars().put("dep", wrapper.getDependency());
			getVars().put("uri", wrapper.getLibraryURI());
		} else {
			getVars().put("uri", libraryItem.getLibrary().getURI());
		}
	}
}
