/*
 * Stand-in for the maker's toolkit class ArrayHashMap, written from its callers (Build,
 * BuildDependencies, BuildFileSets, Module, ProjectDependencyResolver, RepositoryManager).
 */
package com.alibaba.toolkit.util.collection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A hash map kept in insertion order, whose values can also be read by position.
 */
public class ArrayHashMap extends LinkedHashMap implements ListMap {
    private static final long serialVersionUID = 4204595563578815652L;

    public ArrayHashMap() {
        super();
    }

    /**
     * @see ListMap#get(int)
     */
    public Object get(int index) {
        if (index < 0 || index >= size()) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size());
        }

        Iterator i = values().iterator();

        for (int n = 0; n < index; n++) {
            i.next();
        }

        return i.next();
    }

    /**
     * @see ListMap#valueList()
     */
    public List valueList() {
        return new ArrayList(values());
    }
}
