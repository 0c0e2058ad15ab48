package com.alibaba.antx.pom.build;

import com.alibaba.antx.AntxExpressionException;
import com.alibaba.antx.pom.NodeConfigurationException;
import com.alibaba.antx.pom.core.Node;
import com.alibaba.antx.pom.project.Project;
import com.alibaba.antx.pom.project.ProjectGroup;
import com.alibaba.antx.pom.project.ProjectItem;
import com.alibaba.antx.repository.module.LibraryURI;
import com.alibaba.antx.repository.query.LibraryPathQuery;
import com.alibaba.antx.repository.query.QueryException;
import com.alibaba.antx.repository.query.QueryOption;
import com.alibaba.antx.util.ObjectUtil;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import com.alibaba.toolkit.util.collection.ArrayHashMap;
import com.alibaba.toolkit.util.collection.ListMap;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The build node holding fileset and libset references
 */
public class BuildFileSets extends SectionListNode {
	/**
	 * The fileset's name
	 */
	public static final String CONFIG_NAME = "name";

	/**
	 * The include elements
	 */
	public static final String CONFIG_INCLUDE = "include";

	/**
	 * The exclude elements
	 */
	public static final String CONFIG_EXCLUDE = "exclude";

	/**
	 * The include/exclude fileset attribute
	 */
	public static final String CONFIG_INCLUDE_EXCLUDE_FILESET = "fileset";

	/**
	 * The include libset attribute
	 */
	public static final String CONFIG_INCLUDE_LIBSET = "libset";

	/**
	 * The include fileset type
	 */
	public static final int FILESET_TYPE_INCLUDE = 1;

	/**
	 * The exclude fileset type
	 */
	public static final int FILESET_TYPE_EXCLUDE = 2;

	/**
	 * The include libset type
	 */
	public static final int LIBSET_TYPE_INCLUDE = 1;

	/**
	 * The fileset name
	 */
	private String name;

	/**
	 * Return the fileset's name
	 * 
	 * @return The name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the referenced sets
	 * 
	 * @return The list of fileset and libset references
	 */
	public List getFileSetNames() {
		return super.getList();
	}

	/**
	 * Return the file sets
	 * 
	 * @return The filesets, a list of BuildFileSet
	 */
	public List getFileSets() {
		// Keyed by fileset name and processed in list order. A later include of the same name
		// replaces the earlier entry, and an exclude drops only names included before it.
		ListMap filesets = new ArrayHashMap();
		for (Iterator i = getList().iterator(); i.hasNext();) {
			Object obj = i.next();
			if (obj instanceof BuildFileSetRef) {
				BuildFileSetRef ref = (BuildFileSetRef) obj;
				// Only the include type adds; every other type is treated as an exclude.
				if (ref.getIncludeType() == FILESET_TYPE_INCLUDE) {
					BuildFileSet fileset = (BuildFileSet) getSection().getNode(ref.getFilesetName());
					// References to names not present in the section are skipped silently.
					if (fileset != null) {
						filesets.put(ref.getFilesetName(), fileset);
					}
				} else {
					filesets.remove(ref.getFilesetName());
				}
			}
		}
		return filesets.valueList();
	}

	/**
	 * Get the files of lib set
	 * 
	 * @return The files, a set of BuildFileSets.LibFile
	 */
	public Set getLibFiles() {
		// LibFile equality is prefix plus file. The same jar under one prefix appears once, but
		// under two prefixes it appears twice.
		Set files = new HashSet();
		for (Iterator i = getList().iterator(); i.hasNext();) {
			Object obj = i.next();

			if (obj instanceof BuildLibSetRef) {
				BuildLibSetRef ref = (BuildLibSetRef) obj;
				if (ref.getIncludeType() == LIBSET_TYPE_INCLUDE) {
					// The name must refer to a BuildLibSet in the owning section, or the cast
					// fails.
					BuildLibSet libset = (BuildLibSet) getSection().getNode(ref.getLibsetName());

					String prefix = ref.getPrefix();
					String mode = ref.getMode();

					if (libset != null) {
						List includes = libset.getIncludePatterns();
						List uris = new ArrayList();
						for (Iterator j = includes.iterator(); j.hasNext();) {
							String uri = j.next().toString();
							ProjectGroup projectGroup = getProject().getProjectGroup();
							if (projectGroup != null) {
								// When the project group knows the uri, its version is appended.
								// For example "a/b" with version 1.0 becomes "a/b?version=1.0".
								ProjectItem pi = projectGroup.getProjectItem(uri);
								if (pi != null) {
									uri = uri + "?version=" + pi.getVersion();
								}
							}
							uris.add(new LibraryURI(uri));
						}

						LibraryPathQuery query = new LibraryPathQuery(getProject());
						query.setDependencies(uris);

						// A null mode or an unrecognized mode leaves the query options untouched.
						if (mode != null) {
							if (mode.equals("noDependencies")) {
								query.setOption(QueryOption.IGNORE_LIBRARY_DEPENDENCIES);
							} else if (mode.equals("onlyDependencies")) {
								query.setOption(QueryOption.ONLY_LIBRARY_DEPENDENCIES);
							}
						}

						// A failed query is only printed. That libset contributes no files, and
						// the remaining refs are still processed.
						try {
							File[] libfiles = query.getClassPath();
							for (int k = 0; k < libfiles.length; k++) {
								files.add(new LibFile(prefix, libfiles[k]));
							}
						} catch (QueryException qe) {
							qe.printStackTrace();
						}
					}
				}
			}
		}
		return files;
	}

	// configure

	/**
	 * Configure
	 * 
	 * @param config
	 *            The configuration
	 */
	public void configure(Configuration config) throws NodeConfigurationException {
		try {
			// The name attribute is required. A missing one is reported as a
			// NodeConfigurationException.
			name = config.getAttribute(CONFIG_NAME);

			Configuration[] configs = config.getChildren();
			for (int i = 0; i < configs.length; ++i) {
				Configuration node = configs[i];
				String nodeName = node.getName();
				// Element text, if present, names a fileset. Otherwise the fileset attribute is
				// tried, then the libset attribute.
				String value = node.getValue(null);

				if (value == null) {
					try {
						// A missing fileset attribute throws a ConfigurationException and falls
						// through to the libset branch below.
						value = node.getAttribute(CONFIG_INCLUDE_EXCLUDE_FILESET);
						if (nodeName.equals(CONFIG_INCLUDE)) {
							addNode(new BuildFileSetRef(value, FILESET_TYPE_INCLUDE, getProject()));
						} else if (nodeName.equals(CONFIG_EXCLUDE)) {
							addNode(new BuildFileSetRef(value, FILESET_TYPE_EXCLUDE, getProject()));
						} else {
							throw new NodeConfigurationException("Unknown filesets elemnet: " + nodeName + " at " +
									node.getLocation());
						}
					} catch (ConfigurationException e) {
						// Libsets may only be included. If neither attribute exists, this failure
						// goes to the outer handler.
						value = node.getAttribute(CONFIG_INCLUDE_LIBSET);
						if (nodeName.equals(CONFIG_INCLUDE)) {
							BuildLibSetRef ref = new BuildLibSetRef(value, LIBSET_TYPE_INCLUDE, getProject());
							// The same element also supplies the optional mode and prefix.
							ref.configure(node);
							addNode(ref);
						} else {
							throw new NodeConfigurationException("Unknown filesets elemnet: " + nodeName + " at " +
									node.getLocation());
						}
					}
				} else {
					if (nodeName.equals(CONFIG_INCLUDE)) {
						addNode(new BuildFileSetRef(value, FILESET_TYPE_INCLUDE, getProject()));
					} else if (nodeName.equals(CONFIG_EXCLUDE)) {
						addNode(new BuildFileSetRef(value, FILESET_TYPE_EXCLUDE, getProject()));
					} else {
						throw new NodeConfigurationException("Unknown filesets elemnet: " + nodeName + " at " +
								node.getLocation());
					}
				}
			}
		} catch (ConfigurationException e) {
			throw new NodeConfigurationException(e);
		} catch (AntxExpressionException e) {
			throw new NodeConfigurationException(e);
		}
	}

	// Create

	/**
	 * Create a new node
	 * 
	 * @param project
	 *            The project
	 * @return The new node
	 */
	protected Node create(Project project) throws NodeConfigurationException {
		BuildFileSets filesets = (BuildFileSets) super.create(project);
		// The name is a plain field rather than a stored node value, so it is copied explicitly.
		filesets.name = getName();
		return filesets;
	}

	/**
	 * Return as a string
	 * 
	 * @return The string
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();

		// Directories of the effective filesets are joined with the platform path separator, such
		// as ":" on Unix. Filesets without a directory are skipped.
		for (Iterator i = getFileSets().iterator(); i.hasNext();) {
			BuildFileSet fileset = (BuildFileSet) i.next();
			File dir = fileset.getDir();
			if (dir != null) {
				if (buffer.length() > 0) {
					buffer.append(File.pathSeparatorChar);
				}
				buffer.append(dir.getAbsolutePath());
			}
		}

		return buffer.toString();
	}

	// LibFile class

	/**
	 * The lib file class
	 */
	public class LibFile {
		/**
		 * The prefix
		 */
		private String prefix;

		/**
		 * The file
		 */
		private File file;

		/**
		 * The constructor
		 * 
		 * @param prefix
		 *            The prefix
		 * @param file
		 *            The file
		 */
		public LibFile(String prefix, File file) {
			// As an inner class, each instance keeps a reference to its enclosing BuildFileSets.
			this.prefix = prefix;
			this.file = file;
		}

		/**
		 * Return the prefix
		 * 
		 * @return The prefix
		 */
		public String getPrefix() {
			return prefix;
		}

		/**
		 * Return the file
		 * 
		 * @return The file
		 */
		public File getFile() {
			return file;
		}

		/**
		 * Return the hash code
		 * 
		 * @return The hash code
		 */
		public int hashCode() {
			// Null parts hash as 0, keeping the hash consistent with equals.
			int prefixHash = prefix == null ? 0 : prefix.hashCode();
			int fileHash = file == null ? 0 : file.hashCode();
			return prefixHash ^ fileHash;
		}

		/**
		 * Test the equivalent
		 * 
		 * @param obj
		 *            The other object
		 * @return Equivalence test result
		 */
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			} else {
				if (obj != null && (obj instanceof LibFile)) {
					LibFile other = (LibFile) obj;
					return ObjectUtil.equals(prefix, other.prefix) && ObjectUtil.equals(file, other.file);
				} else {
					return false;
				}
			}
		}

		/**
		 * Return as a string
		 * 
		 * @return The string
		 */
		public String toString() {
			return prefix + "::" + file.getAbsolutePath();
		}
	}
}
