package com.alibaba.antx.util.i18n;

/**
 * Thrown when a locale name or its charset is not supported by the JVM.
 */
public class UnsupportedLocaleException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnsupportedLocaleException(String message) {
        super(message);
    }
}
