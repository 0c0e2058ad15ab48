/*
 * Stand-in for the maker's toolkit interface Flags, written from its callers (QueryOption,
 * BaseQuery).
 */
package com.alibaba.toolkit.util.enumeration;

/**
 * Marks an {@link IntegerEnum} whose values are bits: its constants get the values 1, 2, 4, ...
 * in declaration order, so they can be combined with <code>|</code> and tested with
 * <code>&amp;</code>.
 */
public interface Flags {
}
