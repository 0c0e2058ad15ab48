/*
 * A File at the absolute path of the given file that also remembers the library item it came from.
 * The URI and dependency are available only when that item is a LibraryItemWrapper; otherwise both
 * getters return null.
 */
package com.alibaba.antx.repository.query;

import com.alibaba.antx.pom.build.BuildDependency;
import com.alibaba.antx.repository.module.LibraryItem;
import com.alibaba.antx.repository.module.LibraryURI;

import java.io.File;

public class FileWrapper extends File {
	private final static long serialVersionUID = 3904963070668519221L;

	private LibraryItem libraryItem;

	public FileWrapper(File file, LibraryItem libraryItem) {
		// A relative input path is resolved against the working directory at construction time.
		super(file.getAbsolutePath());
		this.libraryItem = libraryItem;
	}

	// --------------------------------------------------------- public methods

	public LibraryItem getLibraryItem() {
		return libraryItem;
	}

	public LibraryURI getLibraryURI() {
		if (libraryItem instanceof LibraryItemWrapper) {
			return ((LibraryItemWrapper) libraryItem).getLibraryURI();
		}

		return null;
	}

	public BuildDependency getDependency() {
		if (libraryItem instanceof LibraryItemWrapper) {
			return ((LibraryItemWrapper) libraryItem).getDependency();
		}

		return null;
	}
}
