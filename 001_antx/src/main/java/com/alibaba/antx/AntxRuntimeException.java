/*
 * Unchecked counterpart of AntxException, so methods need no throws clause; AntxRuntime's setOut
 * and setErr throw it when the locale charset is unsupported.
 */
package com.alibaba.antx;

import com.alibaba.toolkit.util.exception.ChainedRuntimeException;

/**
 * Antx内部异常。
 * 
 * <p>
 * 不需要进行特别处理。
 * 
 */
public class AntxRuntimeException extends ChainedRuntimeException {

	private static final long serialVersionUID = 3761131552297530419L;

	public AntxRuntimeException() {
		super();
	}

	public AntxRuntimeException(String msg) {
		super(msg);
	}

	public AntxRuntimeException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public AntxRuntimeException(Throwable cause) {
		super(cause);
	}

}
