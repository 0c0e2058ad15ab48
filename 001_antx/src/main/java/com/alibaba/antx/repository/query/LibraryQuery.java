/*
 * Collects the library URIs for a project: the explicit before entries, then each project
 * dependency that passes an optional JEXL filter, then the explicit after entries. All of them go
 * into one set, so duplicates collapse. The filter uses the query itself as the context, loaded
 * with the dependency's properties plus dep and uri. Each accepted dependency has its URI
 * rewritten by processLibraryURI, which may add a version query taken from the dependency or the
 * project item, depending on the release profile and whether the dependency is external.
 * getLibraries returns the result as an array.
 */
package com.alibaba.antx.repository.query;

import com.alibaba.antx.AntxConstant;
import com.alibaba.antx.AntxExpressionException;
import com.alibaba.antx.jelly.AntxJellyContext;
import com.alibaba.antx.pom.build.BuildDependency;
import com.alibaba.antx.pom.project.Project;
import com.alibaba.antx.pom.project.ProjectItem;
import com.alibaba.antx.repository.module.LibraryURI;
import com.alibaba.antx.util.StringUtil;
import com.alibaba.toolkit.util.collection.ArrayHashSet;
import com.alibaba.toolkit.util.typeconvert.Convert;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.jexl.Expression;
import org.apache.commons.jexl.ExpressionFactory;

/**
 * Library Query。用于取得某个项目的库文件URI列表。
 */
public class LibraryQuery extends BaseQuery {
    /**
     * Null means every dependency is accepted.
     */
    private Expression dependencyFilter;

    /**
     * Created on first use; holds LibraryURI entries from addBeforeLibraries plus whatever
     * setDependencies copies in.
     */
    private Set addBeforeLibraries;

    private Set addAfterLibraries;

    public LibraryQuery() {
        super();
    }

    public LibraryQuery(Project project) {
        super(project);
    }

    /**
     * Copies the given entries into the before set and always sets IGNORE_PROJECT_DEPENDENCIES,
     * even for an empty collection; a null collection fails at size().
     */
    public void setDependencies(Collection uris) {
        if (uris.size() > 0) {
            if (this.addBeforeLibraries == null) {
                this.addBeforeLibraries = new ArrayHashSet();
            }

            for (Iterator i = uris.iterator(); i.hasNext();) {
                this.addBeforeLibraries.add(i.next());
            }
        }

        setOption(QueryOption.IGNORE_PROJECT_DEPENDENCIES);
    }

    public void setDependencyFilter(String expression) throws AntxExpressionException {
        try {
            this.dependencyFilter = ExpressionFactory.createExpression(expression);
        } catch (Exception e) {
            throw new AntxExpressionException(e);
        }
    }

    /**
     * Splits the string into URIs and adds each one as a LibraryURI; the set absorbs repeats.
     */
    public void addBeforeLibraries(String libraryURIs) {
        if (this.addBeforeLibraries == null) {
            this.addBeforeLibraries = new ArrayHashSet();
        }

        String[] uris = StringUtil.split(libraryURIs);

        for (int i = 0; i < uris.length; i++) {
            this.addBeforeLibraries.add(new LibraryURI(uris[i]));
        }
    }

    public void addAfterLibraries(String libraryURIs) {
        if (this.addAfterLibraries == null) {
            this.addAfterLibraries = new ArrayHashSet();
        }

        String[] uris = StringUtil.split(libraryURIs);

        for (int i = 0; i < uris.length; i++) {
            this.addAfterLibraries.add(new LibraryURI(uris[i]));
        }
    }

    public Collection doSelectLibraries() throws QueryException {
        Set libraries = new ArrayHashSet();

        if (this.addBeforeLibraries != null) {
            libraries.addAll(this.addBeforeLibraries);
        }

        // getDependencies may return null, in which case only the explicit entries are returned.
        if (getDependencies() != null) {
            for (Iterator i = getDependencies().iterator(); i.hasNext();) {
                BuildDependency dependency = (BuildDependency) i.next();

                if (accept(dependency)) {
                    libraries.add(processLibraryURI(new LibraryURIWrapper(dependency)));
                }
            }
        }

        if (this.addAfterLibraries != null) {
            libraries.addAll(this.addAfterLibraries);
        }

        return libraries;
    }

    /**
     * Returns true when there is no filter. Otherwise it evaluates the filter against this query
     * and coerces the result with Convert.asBoolean, wrapping any error in QueryException.
     */
    private boolean accept(BuildDependency dependency) throws QueryException {
        boolean accept;

        if (this.dependencyFilter == null) {
            accept = true;
        } else {
            populateContext(dependency);

            try {
                accept = Convert.asBoolean(this.dependencyFilter.evaluate(this));
            } catch (Exception e) {
                throw new QueryException(e);
            }
        }

        return accept;
    }

    /**
     * dep and uri are put after the dependency's properties, so they override properties with the
     * same names.
     */
    private void populateContext(BuildDependency dependency) {
        initializeContext();

        getVars().putAll(dependency.getProperties());
        getVars().put("dep", dependency);
        getVars().put("uri", new LibraryURIWrapper(dependency));
    }

    // Process profile & version, etc

    private LibraryURI processLibraryURI(LibraryURIWrapper uri) {
        // release is true only when a context exists and its profile variable equals the release
        // constant. uriRelease is true when the URI has no profile query or names the release
        // profile, and every rewrite below requires it. Only URIs without a version query are
        // changed. The branches are exclusive: in release mode a non-external dependency never
        // reaches the later cases.
        AntxJellyContext context = getAntxJellyContext();
        boolean release = false;
        if (context != null) {
            release = AntxConstant.CTX_PROFILE_RELEASE.equals(context.getVariable(AntxConstant.CTX_PROFILE_NAME));
        }
        String uriProfile = (String) uri.getQuery().get("profile");
        boolean uriRelease = uriProfile == null ? true : uriProfile.equals(AntxConstant.CTX_PROFILE_RELEASE);

        LibraryURI result = uri;

        if (!uri.getQuery().containsKey("version")) {
            ProjectItem projectItem = uri.getDependency().getProjectItem();
            String projectItemVersion = null;
            if (projectItem != null) {
                projectItemVersion = projectItem.get("version");
            }

            if (release && !uri.getDependency().isExternal()) {
                // 1. if uri has no version
                // and it's release mode
                // and it's not external
                // then set version as actual project item version
                if (uriRelease) {
                    // The builder returns a LibraryURIWrapper, so the result still carries its
                    // dependency.
                    result = uri.getBuilder().addQuery("version", projectItemVersion).toLibraryURI();
                }
            } else if (uri.getDependency().get("version") != null && uri.getDependency().isExternal()) {
                // 2. if uri has no version
                // and it's external
                // and there's a version available specified in <dependency>
                // then set version specified in <dependency>
                if (uriRelease) {
                    // Example: the profile is not release, and an external dependency declares
                    // version 1.0 while its URI has neither a version nor a profile. Case 1 fails
                    // on release, so version=1.0 is added here.
                    result = uri.getBuilder().addQuery("version", uri.getDependency().get("version")).toLibraryURI();
                }
            } else if (projectItemVersion != null && uri.getDependency().isExternal()) {
                // 3. if uri has no version
                // and it's external
                // and there's a version available specified in <pom>
                // then set version specified in <pom>
                if (uriRelease) {
                    result = uri.getBuilder().addQuery("version", projectItemVersion).toLibraryURI();
                }
            }
        }

        return result;
    }

    /**
     * Copies the selected set into an array of the same size.
     */
    public LibraryURI[] getLibraries() throws QueryException {
        Collection libraryURIs = doSelectLibraries();

        return (LibraryURI[]) libraryURIs.toArray(new LibraryURI[libraryURIs.size()]);
    }
}
