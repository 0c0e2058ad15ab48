/*
 * Checked exception raised when a pom node cannot be built from its configuration. The
 * constructors only pass the message and cause through to AntxException, so callers use it to wrap
 * ConfigurationException or AntxExpressionException.
 */
package com.alibaba.antx.pom;

import com.alibaba.antx.AntxException;

/**
 * Signals that pom node can not be configure correctly.
 */
public class NodeConfigurationException extends AntxException {
    private static final long serialVersionUID = 3544677273883062584L;

    public NodeConfigurationException() {
    }

    public NodeConfigurationException(String message) {
        super(message);
    }

    public NodeConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    public NodeConfigurationException(Throwable cause) {
        super(cause);
    }
}
