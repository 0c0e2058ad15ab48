/*
 * Exception thrown when a pom node or project can't be merged, such as a list merged with a
 * non-list; message and cause pass to AntxException.
 */
package com.alibaba.antx.pom;

import com.alibaba.antx.AntxException;

/**
 * Signals that pom nodes (or projects) can not be merged.
 */
public class MergeFailedException extends AntxException {
    private static final long serialVersionUID = -2879186306513947520L;

    public MergeFailedException() {
    }

    public MergeFailedException(String message) {
        super(message);
    }

    public MergeFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Node.copy uses this to wrap the NodeConfigurationException raised when the copy can't be
     * created.
     */
    public MergeFailedException(Throwable cause) {
        super(cause);
    }
}
