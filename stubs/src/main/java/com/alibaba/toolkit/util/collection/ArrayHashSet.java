/*
 * Stand-in for the maker's toolkit class ArrayHashSet, written from its callers (Build, Library,
 * LibraryItemQuery, LibraryQuery, LibraryPathQuery, ProjectDependencyResolver).
 */
package com.alibaba.toolkit.util.collection;

import java.util.LinkedHashSet;

/**
 * A hash set that iterates in insertion order; adding an element already present keeps its
 * position.
 */
public class ArrayHashSet extends LinkedHashSet {
    private static final long serialVersionUID = -5024744406713321676L;

    public ArrayHashSet() {
        super();
    }

    public ArrayHashSet(int initialCapacity) {
        super(initialCapacity);
    }
}
