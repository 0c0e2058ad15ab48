/*
 * QueryException subtype that carries only a message about a library version conflict.
 */
package com.alibaba.antx.repository.query;

public class LibraryVersionConflictException extends QueryException {
    private static final long serialVersionUID = 3906647522599579956L;

    public LibraryVersionConflictException(String message) {
        super(message);
    }
}
