/*
 * Checked AntxException subtype for expression evaluation failures, so a catch of AntxException
 * also receives it; the constructors only delegate.
 */
package com.alibaba.antx;

/**
 * 表达式求解异常。
 * 
 */
public class AntxExpressionException extends AntxException {

	private static final long serialVersionUID = 3258416131528996916L;

	public AntxExpressionException() {
		super();
	}

	public AntxExpressionException(String msg) {
		super(msg);
	}

	public AntxExpressionException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public AntxExpressionException(Throwable cause) {
		super(cause);
	}
}
