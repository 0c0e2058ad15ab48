package com.alibaba.antx.repository.query;

import com.alibaba.antx.AntxException;

/**
 * A failure of a library query: a library or path that cannot be found, a version conflict, or a
 * filter expression that cannot be evaluated.
 */
public class QueryException extends AntxException {
    private static final long serialVersionUID = 3258132440416138039L;

    public QueryException(String message) {
        super(message);
    }

    public QueryException(String message, Throwable cause) {
        super(message, cause);
    }

    public QueryException(Throwable cause) {
        super(cause);
    }
}
