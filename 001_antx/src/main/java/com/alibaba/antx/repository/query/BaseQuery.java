/*
 * Abstract base for queries that also serves as their JEXL variable context. It holds a variable
 * map, a bit mask of QueryOption flags, and the project. From that project it lazily resolves the
 * dependency list and the repository manager. Subclasses call initializeContext to reset the
 * variables to "pom" and "context" before evaluating an expression against this object.
 */
package com.alibaba.antx.repository.query;

import com.alibaba.antx.jelly.AntxJellyContext;
import com.alibaba.antx.pom.build.BuildDependencies;
import com.alibaba.antx.pom.project.Project;
import com.alibaba.antx.repository.RepositoryManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.jexl.JexlContext;

/**
 * A query context.
 */

public abstract class BaseQuery implements JexlContext {
	// --------------------------------------------------------- private fields

	private Map context = new HashMap();

	/**
	 * Bit mask in which each set option contributes the bits of its intValue; clearOptions resets
	 * it to zero.
	 */
	private int options;

	private List dependencies;

	private Project project;

	private RepositoryManager repositoryManager;

	private AntxJellyContext jellyContext;

	// ----------------------------------------------------------- constructors

	public BaseQuery() {
	}

	public BaseQuery(Project project) {
		setProject(project);
	}

	// --------------------------------------------------------- public methods

	/**
	 * @see JexlContext#setVars
	 */
	public void setVars(Map vars) {
		// Replaces the variables rather than merging, so nothing from a previous evaluation
		// survives.
		context.clear();
		context.putAll(vars);
	}

	/**
	 * @see JexlContext#getVars
	 */
	public Map getVars() {
		return context;
	}

	public boolean hasOption(QueryOption option) {
		// True when the option's bits overlap the mask in any position.
		return (options & option.intValue()) != 0;
	}

	public void setOption(QueryOption option) {
		options |= option.intValue();
	}

	public void clearOptions() {
		options = 0;
	}

	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	public List getDependencies() {
		// With this option set, the result is null even if setDependencies supplied a list.
		if (hasOption(QueryOption.IGNORE_PROJECT_DEPENDENCIES)) {
			return null;
		}

		// Resolved once from the project's current section and cached. If the section has no
		// dependencies, the field stays null and is looked up again on the next call.
		if (dependencies == null && project != null) {
			BuildDependencies depends = project.getCurrentSection().getDependencies();
			dependencies = (depends == null ? null : depends.getDependencyList());
		}

		return dependencies;
	}

	public void setDependencies(BuildDependencies depends) {
		// A null argument leaves the current list unchanged.
		if (depends != null) {
			dependencies = depends.getDependencyList();
		}
	}

	public RepositoryManager getRepositoryManager() {
		// Lazily taken from the project's session and cached; a value given to the setter takes
		// precedence because it is non-null.
		if (repositoryManager == null && project != null) {
			repositoryManager = project.getContext().getAntxSession().getRepositoryManager();
		}

		return repositoryManager;
	}

	public void setRepositoryManager(RepositoryManager repositoryManager) {
		this.repositoryManager = repositoryManager;
	}

	public AntxJellyContext getAntxJellyContext() {
		return jellyContext;
	}

	public void setAntxJellyContext(AntxJellyContext jellyContext) {
		this.jellyContext = jellyContext;
	}

	// -------------------------------------------------------- protected methods

	protected void initializeContext() {
		// Clearing with an empty map leaves exactly the "pom" and "context" entries, either of
		// which may be null if not set.
		setVars(Collections.EMPTY_MAP);
		getVars().put("pom", getProject());
		getVars().put("context", getAntxJellyContext());
	}
}
