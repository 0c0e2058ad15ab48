/*
 * Stand-in for the maker's toolkit class ChainedException, written from its callers
 * (AntxException and its subclasses).
 */
package com.alibaba.toolkit.util.exception;

/**
 * A checked exception that carries the exception that caused it.
 */
public class ChainedException extends Exception {
    private static final long serialVersionUID = -1270330428722958467L;

    public ChainedException() {
        super();
    }

    public ChainedException(String message) {
        super(message);
    }

    public ChainedException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The message is taken from the cause, as <code>Exception(Throwable)</code> does.
     */
    public ChainedException(Throwable cause) {
        super(cause);
    }
}
