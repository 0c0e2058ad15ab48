/*
 * Holds an ordered list of files and renders it in three ways: as an array, as a space-separated
 * manifest class path of file names with an optional directory prefix, or as a string joined with
 * the platform path separator.
 */
package com.alibaba.antx.repository.query;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class AntxPath {
	/**
	 * Entries are expected to be File objects; the casts in the methods below rely on this.
	 */
	private List path;

	public AntxPath() {
		path = new ArrayList();
	}

	public AntxPath(Collection path) {
		// Copies the collection, so later changes to the argument do not affect this path.
		this.path = new ArrayList(path);
	}

	// --------------------------------------------------------- public methods

	public File[] listFiles() {
		return (File[]) path.toArray(new File[path.size()]);
	}

	/**
	 * Get the classpath for &lt;jar&gt; task.
	 */
	public String getManifestClassPath() {
		return getManifestClassPath(null);
	}

	/**
	 * Get the classpath for &lt;jar&gt; task.
	 */
	public String getManifestClassPath(String prefix) {
		// Normalizes the prefix before use: null or "" means no prefix, and "/lib" becomes "lib/".
		// So files a.jar and b.jar with prefix "/lib" give "lib/a.jar lib/b.jar".
		if (prefix == null) {
			prefix = "";
		}

		if (prefix.startsWith("/")) {
			prefix = prefix.substring(1);
		}

		if (prefix.length() > 0 && !prefix.endsWith("/")) {
			prefix = new StringBuffer().append(prefix).append("/").toString();
		}

		StringBuffer buffer = new StringBuffer();

		for (Iterator it = path.iterator(); it.hasNext();) {
			File file = (File) it.next();
			// Only the file name is kept; the file's own directory is dropped.
			String pathelem = new StringBuffer().append(prefix).append(file.getName()).toString();

			if (buffer.length() > 0) {
				buffer.append(" ");
			}

			buffer.append(pathelem);
		}

		return buffer.toString();
	}

	public String toString() {
		if (path.size() == 0) {
			return "";
		}

		// all items are separated by the platform path separator
		StringBuffer buffer = new StringBuffer();

		for (Iterator it = path.iterator(); it.hasNext();) {
			File pathelem = (File) it.next();

			if (buffer.length() > 0) {
				// The separator goes before every element except the first, so there is no leading
				// or trailing separator.
				buffer.append(File.pathSeparatorChar);
			}

			buffer.append(pathelem);
		}

		return buffer.toString();
	}
}
