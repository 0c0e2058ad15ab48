package com.alibaba.antx.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * String helpers.
 */
public class StringUtil {

    private static final String[] EMPTY_STRING_ARRAY = new String[0];

    /**
     * True for null and "".
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Splits on commas and white space, dropping empty parts: "a, b  c" gives a, b and c. Null
     * gives an empty array.
     */
    public static String[] split(String str) {
        return split(str, ", \t\r\n\f");
    }

    /**
     * Splits a path list on ';' and the platform's path separator (':' on Unix), dropping empty
     * parts.
     */
    public static String[] splitPath(String str) {
        return split(str, ";" + File.pathSeparatorChar);
    }

    private static String[] split(String str, String delimiters) {
        if (str == null) {
            return EMPTY_STRING_ARRAY;
        }

        List list = new ArrayList();

        for (StringTokenizer st = new StringTokenizer(str, delimiters); st.hasMoreTokens();) {
            list.add(st.nextToken());
        }

        return (String[]) list.toArray(new String[list.size()]);
    }

    /**
     * Joins with ", ". Null gives "".
     */
    public static String join(String[] strs) {
        StringBuffer buf = new StringBuffer();

        if (strs != null) {
            for (int i = 0; i < strs.length; i++) {
                if (i > 0) {
                    buf.append(", ");
                }

                buf.append(strs[i]);
            }
        }

        return buf.toString();
    }

    /**
     * Removes leading and trailing white space (as Character.isWhitespace tells it). Null stays
     * null.
     */
    public static String trimWhitespace(String str) {
        if (str == null) {
            return null;
        }

        int start = 0;
        int end = str.length();

        while (start < end && Character.isWhitespace(str.charAt(start))) {
            start++;
        }

        while (end > start && Character.isWhitespace(str.charAt(end - 1))) {
            end--;
        }

        return str.substring(start, end);
    }

    /**
     * Turns a name into a Java identifier: every char that may not stand in an identifier becomes
     * '_', and a leading char that may not start one gets a '_' before it. "my.xyz" gives
     * "my_xyz", "1st" gives "_1st". Null or "" gives "_".
     */
    public static String getValidIdentifier(String str) {
        if (isEmpty(str)) {
            return "_";
        }

        StringBuffer buf = new StringBuffer(str.length() + 1);

        if (!Character.isJavaIdentifierStart(str.charAt(0))) {
            buf.append('_');
        }

        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);

            buf.append(Character.isJavaIdentifierPart(c) ? c : '_');
        }

        return buf.toString();
    }
}
