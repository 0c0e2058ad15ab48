package com.alibaba.antx.util;

/**
 * Helpers for plain objects.
 */
public class ObjectUtil {

    /**
     * Null-safe equality: two nulls are equal, a null never equals a non-null.
     */
    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
