package com.alibaba.antx.repository.module;

import com.alibaba.antx.repository.Repository;
import com.alibaba.antx.util.FileObject;
import com.alibaba.toolkit.util.collection.ArrayHashMap;
import com.alibaba.toolkit.util.collection.ListMap;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * A module is a module data object in repository
 * 
 * 
 */
public class Module {

    /**
     * The repository
     */
    private Repository repository;

    /**
     * Module name
     */
    private String name;

    /**
     * Description file
     */
    private File moduleFile;

    /**
     * Module directory
     */
    private FileObject basedir;

    /**
     * Libraries of this module
     */
    private ListMap libraries;

    /**
     * Prerequisites of the module library
     */
    private String prereqs;

    /**
     * Constructor
     * 
     * @param name
     */
    public Module(String name) {
        this.name = name;
        // Libraries are keyed by their fixed LibraryURI.
        this.libraries = new ArrayHashMap();
    }

    /**
     * Constructor with module description file
     * 
     * @param moduleFile
     */
    public Module(String name, File moduleFile) {
        this.name = name;
        this.libraries = new ArrayHashMap();
        this.moduleFile = moduleFile;
    }

    /**
     * Get module name
     * 
     * @return Module name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the repository
     */
    public Repository getRepository() {
        return repository;
    }

    /**
     * @param repository
     *            the repository to set
     */
    public void setRepository(Repository repository) {
        this.repository = repository;
    }

    /**
     * Get description file
     * 
     * @return Description file
     */
    public File getModuleFile() {
        return moduleFile;
    }

    /**
     * Get module directory
     * 
     * @return Module directory
     */
    public FileObject getBasedir() {
        // The base directory is derived lazily from the module file. A module built without a file
        // has none (null).
        if (basedir == null && moduleFile != null)
            basedir = new FileObject(getModuleFile().getParentFile());
        return basedir;
    }

    /**
     * Get libraries
     * 
     * @return Unmodifiable libraries
     */
    public List getLibraries() {
        return Collections.unmodifiableList(libraries.valueList());
    }

    /**
     * Remove a library
     * 
     * @param library
     *            Library
     */
    public void removeLibrary(Library library) {
        // The lookup uses the URI as stored by addLibrary. Removing the last library deletes the
        // descriptor, if the module has one, and then its directory; java.io.File.delete only
        // removes a directory once it is empty.
        this.libraries.remove(library.getURI());
        if (this.libraries.isEmpty() && moduleFile != null) {
            getModuleFile().delete();
            getBasedir().getFile().delete();
        }
    }

    /**
     * Add a library
     * 
     * @param library
     *            Library
     */
    public void addLibrary(Library library) {
        library.setModule(this);
        // The URI is fixed before it is used as the key, so removeLibrary finds the library again
        // through getURI().
        library.setURI(fixLibraryURI(library.getURI(), getName()));
        libraries.put(library.getURI(), library);
    }

    /**
     * Fix library URI
     * 
     * @param libURI
     *            Library URI
     * @param moduleName
     *            Module name
     * @return libURI parameter if a fixed library URI
     */
    public static LibraryURI fixLibraryURI(LibraryURI libURI, String moduleName) {
        // For module "m": "lib" and "mx" become "m/lib" and "m/mx", "" becomes "m", and "m" or a
        // path under "m/" is kept as is.
        if (!libURI.getPath().equals(moduleName) && !libURI.getPath().startsWith(moduleName + "/")) {
            LibraryURIBuilder builder = new LibraryURIBuilder(libURI);
            String path = moduleName;
            if (libURI.getPath().length() > 0)
                path += "/" + libURI.getPath();
            builder.setPath(path);
            // A new URI is built; the one passed in is not changed.
            libURI = builder.toLibraryURI();
        }

        return libURI;
    }

    /**
     * @return the prereqs
     */
    public String getPrereqs() {
        return prereqs;
    }

    /**
     * @param prereqs the prereqs to set
     */
    public void setPrereqs(String prereqs) {
        this.prereqs = prereqs;
    }

}
