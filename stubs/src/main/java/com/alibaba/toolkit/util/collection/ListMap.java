/*
 * Stand-in for the maker's toolkit interface ListMap, written from its callers (Build,
 * BuildDependencies, BuildFileSets, Module, ProjectDependencyResolver, RepositoryManager).
 */
package com.alibaba.toolkit.util.collection;

import java.util.List;
import java.util.Map;

/**
 * A <code>Map</code> that keeps its entries in insertion order and can also be read by position.
 * Putting a key that is already present replaces its value but keeps its position.
 */
public interface ListMap extends Map {

    /**
     * Returns the value of the entry at the given position.
     *
     * @param index position in insertion order, from 0
     * @return the value at that position
     * @throws IndexOutOfBoundsException if index is not in <code>[0, size())</code>
     */
    Object get(int index);

    /**
     * Returns the values in insertion order.
     *
     * @return a new list of the values; changing it does not change the map
     */
    List valueList();
}
