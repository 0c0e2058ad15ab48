package com.alibaba.antx.repository.query;

/**
 * A library item names a file that does not exist.
 */
public class LibraryPathNotFoundException extends QueryException {
    private static final long serialVersionUID = 3544952141536245808L;

    private String path;

    public LibraryPathNotFoundException(String message, String path) {
        super(message);
        this.path = path;
    }

    /**
     * The absolute path of the missing file.
     */
    public String getPath() {
        return path;
    }
}
