/*
 * Checked exception that wraps failures from plugins and builds; every constructor passes its
 * arguments to ChainedException, so a cause can travel with the message.
 */
package com.alibaba.antx;

import com.alibaba.toolkit.util.exception.ChainedException;

/**
 * Antx运行异常。
 * 
 * <p>
 * 用以包装Plugin运行时的异常。
 * 
 */
public class AntxException extends ChainedException {

	private static final long serialVersionUID = 3617291216476518708L;

	public AntxException() {
		super();
	}

	public AntxException(String msg) {
		super(msg);
	}

	public AntxException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public AntxException(Throwable cause) {
		super(cause);
	}

}
