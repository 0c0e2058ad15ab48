/*
 * Stand-in for the maker's toolkit class ChainedRuntimeException, written from its callers
 * (AntxRuntimeException).
 */
package com.alibaba.toolkit.util.exception;

/**
 * An unchecked exception that carries the exception that caused it.
 */
public class ChainedRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 2986424377419016386L;

    public ChainedRuntimeException() {
        super();
    }

    public ChainedRuntimeException(String message) {
        super(message);
    }

    public ChainedRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The message is taken from the cause, as <code>RuntimeException(Throwable)</code> does.
     */
    public ChainedRuntimeException(Throwable cause) {
        super(cause);
    }
}
