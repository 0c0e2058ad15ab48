/*
 * Query failure for a library that cannot be found; it keeps that library's URI as a string.
 */
package com.alibaba.antx.repository.query;

import com.alibaba.antx.repository.module.LibraryURI;

public class LibraryNotFoundException extends QueryException {
	private final static long serialVersionUID = 3905518311256175159L;

	private String uri;

	public LibraryNotFoundException(String message, LibraryURI uri) {
		super(message);
		// The URI is stored as its string form, so a null uri here throws NullPointerException.
		this.uri = uri.toString();
	}

	public LibraryNotFoundException(String message, String uri) {
		super(message);
		this.uri = uri;
	}

	public String getLibraryURI() {
		return uri;
	}
}
