/*
 * Stand-in for the maker's toolkit class Convert, written from its callers (AntxJellyContext,
 * RegisterTagLibraryTag, InstallLibraryTag, InstallLibraryItemTag, UninstallLibraryTag, QueryTag,
 * ComponentLibraryItem, LibraryQuery, LibraryItemQuery, LibraryPathQuery).
 */
package com.alibaba.toolkit.util.typeconvert;

/**
 * Converts values (typically variables and attributes of scripts) to strings, booleans and
 * numbers. A value that cannot be converted raises <code>IllegalArgumentException</code>.
 */
public class Convert {

    /**
     * Converts to a string: <code>null</code> gives "", anything else its <code>toString()</code>.
     */
    public static String asString(Object value) {
        return asString(value, "");
    }

    /**
     * Converts to a string: <code>null</code> gives <code>defaultValue</code>, anything else its
     * <code>toString()</code>.
     */
    public static String asString(Object value, String defaultValue) {
        return (value == null) ? defaultValue : value.toString();
    }

    /**
     * Converts to a boolean: <code>null</code> is false; a number is true when not zero; any other
     * value is true when its string, trimmed, is "true", "yes", "on", "y" or "1" (any case).
     */
    public static boolean asBoolean(Object value) {
        if (value == null) {
            return false;
        }

        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }

        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }

        String str = value.toString().trim();

        return "true".equalsIgnoreCase(str) || "yes".equalsIgnoreCase(str)
                || "on".equalsIgnoreCase(str) || "y".equalsIgnoreCase(str) || "1".equals(str);
    }

    /**
     * Converts to an int: <code>null</code> and "" are 0, a boolean is 1 or 0, a number is
     * truncated, a string is parsed (trimmed; a decimal string is truncated).
     */
    public static int asInt(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }

        return (int) asDouble(value);
    }

    /**
     * Converts to a double: <code>null</code> and "" are 0, a boolean is 1 or 0, a number is its
     * double value, a string is parsed (trimmed).
     */
    public static double asDouble(Object value) {
        if (value == null) {
            return 0;
        }

        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }

        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue() ? 1 : 0;
        }

        String str = value.toString().trim();

        if (str.length() == 0) {
            return 0;
        }

        try {
            return Double.parseDouble(str);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Cannot convert \"" + str + "\" to a number", e);
        }
    }

    /**
     * Converts a value to the given type. A value that already is of that type is returned as it
     * is. String, Boolean and the number types (or their primitive forms) are converted with the
     * rules of the other methods. <code>null</code> stays <code>null</code>, except for a
     * primitive type, which gets false or 0.
     *
     * @param value the value to convert
     * @param type the type wanted
     * @return the converted value
     * @throws IllegalArgumentException if the value cannot be converted to the type
     */
    public static Object asType(Object value, Class type) {
        if (type == null || (value != null && type.isInstance(value))) {
            return value;
        }

        if (value == null && !type.isPrimitive()) {
            return null;
        }

        if (type == String.class) {
            return asString(value);
        }

        if (type == Boolean.class || type == Boolean.TYPE) {
            return Boolean.valueOf(asBoolean(value));
        }

        if (type == Integer.class || type == Integer.TYPE) {
            return Integer.valueOf(asInt(value));
        }

        if (type == Long.class || type == Long.TYPE) {
            return Long.valueOf((value instanceof Number) ? ((Number) value).longValue()
                                                          : (long) asDouble(value));
        }

        if (type == Double.class || type == Double.TYPE) {
            return Double.valueOf(asDouble(value));
        }

        if (type == Float.class || type == Float.TYPE) {
            return Float.valueOf((float) asDouble(value));
        }

        if (type == Short.class || type == Short.TYPE) {
            return Short.valueOf((short) asInt(value));
        }

        if (type == Byte.class || type == Byte.TYPE) {
            return Byte.valueOf((byte) asInt(value));
        }

        throw new IllegalArgumentException("Cannot convert " + value.getClass().getName() + " to "
                + type.getName());
    }
}
