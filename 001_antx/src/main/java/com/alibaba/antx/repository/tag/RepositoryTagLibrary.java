/*
 * Maps each element name of the repository tag library to the class that handles it. install,
 * item, required and uninstall add and remove libraries, and the remaining names serve queries.
 */
package com.alibaba.antx.repository.tag;

import com.alibaba.antx.repository.tag.query.AddLibraryTag;
import com.alibaba.antx.repository.tag.query.AddPathTag;
import com.alibaba.antx.repository.tag.query.QueryTag;
import com.alibaba.antx.repository.tag.query.SetDependencyFilterTag;
import com.alibaba.antx.repository.tag.query.SetLibrariesTag;
import com.alibaba.antx.repository.tag.query.SetLibraryItemFilterTag;
import com.alibaba.antx.repository.tag.query.SetLibraryItemsTag;
import com.alibaba.antx.repository.tag.query.SetLibraryPathFilterTag;
import com.alibaba.antx.repository.tag.query.SetPathTag;

import org.apache.commons.jelly.tags.core.CoreTagLibrary;

public class RepositoryTagLibrary extends CoreTagLibrary {
	/**
	 * The core library's constructor runs first, so these registrations are added to its tags.
	 * Scripts can use item and required only inside install, because their tag classes look up an
	 * enclosing install tag.
	 */
	public RepositoryTagLibrary() {
		registerTag("install", InstallLibraryTag.class);
		registerTag("item", InstallLibraryItemTag.class);
		registerTag("required", InstallDependencyTag.class);
		registerTag("uninstall", UninstallLibraryTag.class);
		registerTag("query", QueryTag.class);
		registerTag("dependencyFilter", SetDependencyFilterTag.class);
		registerTag("libraryItemFilter", SetLibraryItemFilterTag.class);
		registerTag("libraryPathFilter", SetLibraryPathFilterTag.class);
		registerTag("addLibrary", AddLibraryTag.class);
		registerTag("addPath", AddPathTag.class);
		registerTag("setLibraries", SetLibrariesTag.class);
		registerTag("setLibraryItems", SetLibraryItemsTag.class);
		registerTag("setPath", SetPathTag.class);
	}
}
