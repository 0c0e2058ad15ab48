package com.alibaba.antx.cli;

/**
 * A command line (or the ~/.antxrc file) that cannot be parsed: an unknown option, a missing
 * option value, an unsupported locale.
 */
public class CommandLineParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public CommandLineParseException(String message) {
        super(message);
    }

    public CommandLineParseException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    public CommandLineParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
