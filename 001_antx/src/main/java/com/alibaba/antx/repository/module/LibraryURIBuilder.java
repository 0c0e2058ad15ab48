package com.alibaba.antx.repository.module;

import com.alibaba.antx.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Library URI builder
 * 
 * 
 */
public class LibraryURIBuilder {

    /**
     * Scheme
     */
    private String scheme;

    /**
     * Library path
     */
    private String path;

    /**
     * Query definitions
     */
    private Map query;

    /**
     * Constructor
     */
    public LibraryURIBuilder() {
        // The result has scheme "jar", an empty path and no query.
        this(null, null, null);
    }

    /**
     * Constructor
     * 
     * @param scheme
     *            URI scheme.
     * @param path
     *            Library path.
     * @param queryString
     *            Query string.
     */
    public LibraryURIBuilder(String scheme, String path, String queryString) {
        setScheme(scheme);
        setPath(path);
        setQueryString(queryString);
    }

    /**
     * Constructor
     * 
     * @param libraryURI
     *            Library URI.
     */
    public LibraryURIBuilder(LibraryURI libraryURI) {
        setScheme(libraryURI.getScheme());
        setPath(libraryURI.getPath());
        setQueryString(libraryURI.getQueryString());
    }

    /**
     * Constructor
     * 
     * @param libraryURIString
     *            Library URI String expression.
     */
    public LibraryURIBuilder(String libraryURIString) {
        setLibraryURI(libraryURIString);
    }

    /**
     * Set library URI string expression.
     * 
     * @param libraryURIString
     *            Library URI String expression.
     * @return Library URI Builder.
     */
    public LibraryURIBuilder setLibraryURI(String libraryURIString) {
        if (libraryURIString == null)
            libraryURIString = "";
        // The first ":" ends the scheme and the last "?" starts the query. For example,
        // "jar:a/b?y=2&x=1" gives scheme "jar", path "a/b" and query {x=1, y=2}.
        int schemeIndex = libraryURIString.indexOf(":");
        int queryIndex = libraryURIString.lastIndexOf("?");
        String scheme = null;
        String path = null;
        String queryString = null;
        if (schemeIndex != -1)
            scheme = libraryURIString.substring(0, schemeIndex);
        // Without a colon, schemeIndex is -1, so the path starts at index 0. A "?" that comes
        // before the colon stays part of the path.
        if (queryIndex != -1 && queryIndex > schemeIndex) {
            path = libraryURIString.substring(schemeIndex + 1, queryIndex);
            queryString = libraryURIString.substring(queryIndex + 1);
        } else {
            path = libraryURIString.substring(schemeIndex + 1);
        }

        setScheme(scheme);
        setPath(path);
        setQueryString(queryString);
        return this;
    }

    /**
     * Get scheme
     * 
     * @return URI scheme
     */
    public String getScheme() {
        return scheme;
    }

    /**
     * Set scheme
     * 
     * @param scheme
     *            URI scheme
     */
    public LibraryURIBuilder setScheme(String scheme) {
        if (scheme != null) {
            // A trailing colon is dropped. A null, blank or bare ":" scheme falls back to "jar".
            scheme = scheme.trim();
            if (scheme.endsWith(":")) {
                scheme = scheme.substring(0, scheme.length() - 1);
            }
        }
        if (StringUtil.isEmpty(scheme)) {
            scheme = LibraryURI.DEFAULT_SCHEME;
        }
        this.scheme = scheme;
        return this;
    }

    /**
     * Get library path
     * 
     * @return Library path
     */
    public String getPath() {
        return path;
    }

    /**
     * Set library path, stripping leading and trailing slashes
     * 
     * @return Library URI builder
     */
    public LibraryURIBuilder setPath(String path) {
        if (path == null)
            path = "";
        // "/a/b/" becomes "a/b", and a string made only of slashes becomes "".
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        this.path = path;
        return this;
    }

    /**
     * Get query string
     * 
     * @return Query string
     */
    public String getQueryString() {
        if (query == null || query.size() == 0)
            return "";

        // Keys are sorted so equal maps always print the same text, e.g. {y=2, x=1} becomes
        // "x=1&y=2". Values are not escaped.
        StringBuffer buffer = new StringBuffer();
        List keyList = new ArrayList(query.keySet());
        Collections.sort(keyList);
        for (Iterator i = keyList.iterator(); i.hasNext();) {
            String key = (String) i.next();
            if (buffer.length() > 0)
                buffer.append("&");

            buffer.append(key).append("=").append(query.get(key));
        }

        return buffer.toString();
    }

    /**
     * Set query string
     * 
     * @param queryString
     *            Query string
     * @return Library URI builder
     */
    public LibraryURIBuilder setQueryString(String queryString) {
        // This replaces all earlier parameters. StringTokenizer skips empty tokens, a token
        // without "=" maps to "", and a repeated name keeps its last value.
        query = new HashMap(4);
        if (queryString != null) {
            StringTokenizer tokenizer = new StringTokenizer(queryString, "&");
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                int index = token.indexOf("=");
                String name = token.trim();
                String value = "";
                if (index != -1) {
                    name = token.substring(0, index).trim();
                    value = token.substring(index + 1).trim();
                }

                query.put(name, value);
            }
        }

        return this;
    }

    /**
     * Add query definition
     * 
     * @param name
     *            Query name
     * @param value
     *            Query value
     * @return Library URI definition.
     */
    public LibraryURIBuilder addQuery(String name, String value) {
        if (query == null)
            query = new HashMap(4);
        // A null value removes the parameter instead of storing null.
        if (value == null) {
            query.remove(name);
        } else {
            query.put(name, value);
        }

        return this;
    }

    /**
     * Get query definitions
     * 
     * @return Query definitions
     */
    public Map getQuery() {
        if (query == null)
            query = new HashMap(4);
        // This returns the live map, so changes made through it change this builder.
        return query;
    }

    /**
     * Convert to library URI
     * 
     * @return Library URI
     */
    public LibraryURI toLibraryURI() {
        // The new URI copies the query map, so the builder can keep being changed afterwards.
        return new LibraryURI(this);
    }

    /**
     * Convert to string expression
     * 
     * @return The string expression
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // Unlike LibraryURI.toString(), the scheme is always printed, even when it is "jar".
        buffer.append(scheme).append(":");
        buffer.append(path);
        if (query != null && query.size() > 0) {
            buffer.append("?").append(getQueryString());
        }
        return buffer.toString();
    }

}
