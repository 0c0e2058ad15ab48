/*
 * Defines named flag constants that select query behaviour. The string passed to the super
 * constructor is each option's name, and it need not match the field name.
 * IGNORE_PROJECT_DEPENDENCIES, ACCEPT_ALL and IGNORE_NON_EXISTENT_PATH are the ones set or read by
 * the queries here.
 */
package com.alibaba.antx.repository.query;

import com.alibaba.toolkit.util.enumeration.Flags;
import com.alibaba.toolkit.util.enumeration.IntegerEnum;

public class QueryOption extends IntegerEnum implements Flags {
    private static final long serialVersionUID = 3690196555369887536L;

    public static final QueryOption IGNORE_PROJECT_DEPENDENCIES = new QueryOption("ignoreDependencies");

    public static final QueryOption IGNORE_LIBRARY_DEPENDENCIES = new QueryOption("ignoreLibraryDependencies");

    public static final QueryOption ONLY_LIBRARY_DEPENDENCIES = new QueryOption("onlyLibraryDependencies");

    public static final QueryOption IGNORE_NON_EXISTENT_LIBRARIES = new QueryOption("ignoreNonExistentLibraries");

    public static final QueryOption IGNORE_NON_EXISTENT_PATH = new QueryOption("ignoreNonExistentPath");

    public static final QueryOption ACCEPT_ALL = new QueryOption("acceptAll");

    public static final QueryOption IGNORE_LIBRARY_PREREQS = new QueryOption("ignoreLibraryPrereqs");

    /**
     * Protected, so instances come only from the constants declared here or from subclasses.
     */
    protected QueryOption(String name) {
        super(name);
    }
}
