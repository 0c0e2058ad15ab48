/*
 * AntxException subtype for framework start-up failures; AntxRuntime.prepare wraps any exception
 * from its initialization steps in it.
 */
package com.alibaba.antx;

/**
 * 框架初始化异常。
 * 
 */
public class AntxInitializationException extends AntxException {

	private static final long serialVersionUID = 3295787396527929255L;

	public AntxInitializationException() {
		super();
	}

	public AntxInitializationException(String msg) {
		super(msg);
	}

	public AntxInitializationException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public AntxInitializationException(Throwable cause) {
		super(cause);
	}
}
