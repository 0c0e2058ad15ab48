package com.alibaba.antx.repository.module;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Library URI
 * 
 * 
 */
public class LibraryURI {

    /**
     * Default scheme
     */
    public static final String DEFAULT_SCHEME = "jar";

    /**
     * Full mode
     */
    public static final int FULL_MODE = 0x00;

    /**
     * Impact mode
     */
    public static final int IMPACT_MODE = 0x01;

    /**
     * No query string mode
     */
    public static final int NO_QUERY_STRING = 0x02;

    /**
     * Relative mode
     */
    public static final int RELATIVE_MODE = 0x04;

    /**
     * Scheme
     */
    private String scheme;

    /**
     * Library path
     */
    private String path;

    /**
     * Query string
     */
    private String queryString;

    /**
     * Query definitions
     */
    private Map query;

    /**
     * Constructor
     * 
     * @param builder
     *            Library URI builder
     */
    LibraryURI(LibraryURIBuilder builder) {
        this.scheme = builder.getScheme();
        this.path = builder.getPath();
        this.queryString = builder.getQueryString();
        // The query map is copied, so later changes to the builder do not leak into this URI. The
        // builder never returns a null map.
        this.query = new HashMap(builder.getQuery());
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
    public LibraryURI(String scheme, String path, String queryString) {
        this(new LibraryURIBuilder(scheme, path, queryString));
    }

    /**
     * Constructor
     * 
     * @param uriString
     *            URI string expression.
     */
    public LibraryURI(String uriString) {
        this(new LibraryURIBuilder(uriString));
    }

    /**
     * Copy constructor
     * 
     * @param libraryURI
     *            Library URI to be copied.
     */
    public LibraryURI(LibraryURI libraryURI) {
        this(new LibraryURIBuilder(libraryURI));
    }

    /**
     * Get builder
     * 
     * @return Library URI builder
     */
    public LibraryURIBuilder getBuilder() {
        return new LibraryURIBuilder(this);
    }

    /**
     * Get scheme
     * 
     * @return Scheme
     */
    public String getScheme() {
        return scheme;
    }

    /**
     * Get path
     * 
     * @return Library path
     */
    public String getPath() {
        return path;
    }

    /**
     * @return target ID
     */
    public String getProjectTargetId() {
        // For example, path "a/b/c" gives "a-b-c".
        return getPath().replace('/', '-');
    }

    /**
     * Get query string
     * 
     * @return Query string
     */
    public String getQueryString() {
        return queryString;
    }

    /**
     * Get query definitions
     * 
     * @return Unmodifiable query definitions
     */
    public Map getQuery() {
        return query == null ? Collections.EMPTY_MAP : Collections
                .unmodifiableMap(query);
    }

    /**
     * Determine if the two library URIs are equal
     * 
     * @param other
     *            The library URI to be tested
     * @return TRUE if equal
     */
    public boolean equals(Object other) {
        if (other == this)
            return true;

        if (other == null || !(other instanceof LibraryURI))
            return false;

        LibraryURI otherURI = (LibraryURI) other;
        // The raw query string is not compared, only the parsed map. So "x=1&y=2" equals
        // "y=2&x=1".
        return scheme.equals(otherURI.scheme) && path.equals(otherURI.path)
                && getQuery().equals(otherURI.getQuery());
    }

    /**
     * Get hash code
     * 
     * @return Hash code
     */
    public int hashCode() {
        // This uses the same three fields as equals, so equal URIs hash alike.
        return scheme.hashCode() ^ path.hashCode() ^ getQuery().hashCode();
    }

    /**
     * Convert to string
     * 
     * @return String expression
     */
    public String toString() {
        return toString(FULL_MODE, null);
    }

    /**
     * Convert to string
     * 
     * @param mode
     *            Convert mode
     * @param basepath
     *            Base path
     * @return String expression
     */
    public String toString(int mode, String basepath) {
        StringBuffer buffer = new StringBuffer();
        // Modes are bit flags combined with OR. IMPACT_MODE drops the scheme only when it is the
        // default "jar".
        if ((mode & IMPACT_MODE) == 0 || !DEFAULT_SCHEME.equals(scheme))
            buffer.append(scheme).append(":");
        if ((mode & RELATIVE_MODE) != 0) {
            // A path equal to basepath appends nothing.
            if (!path.equals(basepath)) {
                // The added slash makes the prefix match whole segments. With basepath "a/b", path
                // "a/b/c" gives "c" and "a/bc" stays whole. Thus jar:a/b/c in
                // IMPACT_MODE|RELATIVE_MODE prints "c".
                if (basepath != null && !basepath.endsWith("/"))
                    basepath += "/";
                if (basepath != null && path.startsWith(basepath)) {
                    buffer.append(path.substring(basepath.length()));
                } else {
                    buffer.append(path);
                }
            }
        } else {
            buffer.append(path);
        }
        if ((mode & NO_QUERY_STRING) == 0) {
            if (query != null && query.size() > 0) {
                // The query string is the builder's normalized form: keys sorted and joined by
                // "&".
                buffer.append("?").append(getQueryString());
            }
        }
        return buffer.toString();
    }

}
