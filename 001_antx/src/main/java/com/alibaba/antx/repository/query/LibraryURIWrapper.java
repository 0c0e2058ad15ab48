/*
 * Keeps a BuildDependency alongside its LibraryURI, so filters and version processing can reach
 * the dependency from the URI.
 */
package com.alibaba.antx.repository.query;

import com.alibaba.antx.pom.build.BuildDependency;
import com.alibaba.antx.repository.module.LibraryURI;
import com.alibaba.antx.repository.module.LibraryURIBuilder;

/**
 * Library URI Wrapper，解决LibraryQuery中相关对象的加入和取出。
 */
public class LibraryURIWrapper extends LibraryURI {
    private BuildDependency dependency;

    private LibraryURIWrapper(LibraryURI libraryURI, BuildDependency dependency) {
        super(libraryURI);
        this.dependency = dependency;
    }

    public LibraryURIWrapper(BuildDependency dependency) {
        this(dependency.getURI(), dependency);
    }

    public BuildDependency getDependency() {
        return dependency;
    }

    /**
     * The returned builder wraps its result again with the same dependency, so edits such as an
     * added version query keep it.
     */
    public LibraryURIBuilder getBuilder() {
        return new LibraryURIBuilder(this) {
            public LibraryURI toLibraryURI() {
                return new LibraryURIWrapper(super.toLibraryURI(), LibraryURIWrapper.this.dependency);
            }
        };
    }
}
