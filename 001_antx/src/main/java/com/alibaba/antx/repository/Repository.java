package com.alibaba.antx.repository;

import com.alibaba.antx.AntxException;
import com.alibaba.antx.pom.project.Project;
import com.alibaba.antx.repository.module.Library;
import com.alibaba.antx.repository.module.LibraryItem;
import com.alibaba.antx.repository.module.LibraryURI;
import com.alibaba.antx.repository.module.Module;
import com.alibaba.antx.repository.module.ModuleLoader;
import com.alibaba.antx.repository.module.ModuleSerializer;
import com.alibaba.antx.util.FileObject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * A repository: a directory of modules, each module in
 * <code>&lt;dir&gt;/&lt;module name&gt;/module.xml</code>. The module name is the id of the
 * project that installed it, so it may hold slashes ("group/name").
 * 
 * <p>
 * Modules are read when first asked for, or all at once by preload().
 * </p>
 */
public class Repository {

    /**
     * Descriptor file name of a module
     */
    public static final String MODULE_FILE = "module.xml";

    /**
     * Repository name
     */
    private String name;

    /**
     * Repository directory
     */
    private File dir;

    /**
     * Modules read so far: name to Module
     */
    private Map modules = new HashMap();

    /**
     * Constructor
     * 
     * @param name
     *            Repository name
     * @param dir
     *            Repository directory, which need not exist yet
     */
    public Repository(String name, File dir) {
        this.name = name;
        this.dir = new FileObject(dir).getFile();
    }

    /**
     * Get the repository name
     * 
     * @return Repository name
     */
    public String getName() {
        return name;
    }

    /**
     * Get the repository directory
     * 
     * @return Repository directory
     */
    public File getDir() {
        return dir;
    }

    /**
     * Read every module of the repository
     * 
     * @return Number of modules read
     * @throws AntxException
     */
    public int preload() throws AntxException {
        preload(dir, null);
        return modules.size();
    }

    private void preload(File directory, String moduleName) throws AntxException {
        File[] files = directory.listFiles();
        if (files == null)
            return;
        if (moduleName != null && new File(directory, MODULE_FILE).isFile())
            getModule(moduleName);
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                preload(files[i], moduleName == null ? files[i].getName() : moduleName + "/"
                        + files[i].getName());
            }
        }
    }

    /**
     * Get a module
     * 
     * @param moduleName
     *            Module name
     * @return The module, or null if the repository has none of that name
     * @throws AntxException
     *             if its module.xml cannot be read
     */
    public Module getModule(String moduleName) throws AntxException {
        Module module = (Module) modules.get(moduleName);
        if (module == null) {
            File moduleFile = new File(new File(dir, moduleName), MODULE_FILE);
            if (moduleFile.isFile()) {
                module = loadModule(moduleName, moduleFile);
                modules.put(moduleName, module);
            }
        }
        return module;
    }

    /**
     * Get a library: the one whose URI equals the given one, in the module that the URI's path
     * names (the longest leading part of the path that is a module here).
     * 
     * @param uri
     *            Library URI
     * @return The library, or null if there is none
     * @throws AntxException
     */
    public Library getLibrary(LibraryURI uri) throws AntxException {
        String moduleName = uri.getPath();
        while (moduleName.length() > 0) {
            Module module = getModule(moduleName);
            if (module != null) {
                for (Iterator i = module.getLibraries().iterator(); i.hasNext();) {
                    Library library = (Library) i.next();
                    if (uri.equals(library.getURI()))
                        return library;
                }
            }
            int index = moduleName.lastIndexOf('/');
            moduleName = index < 0 ? "" : moduleName.substring(0, index);
        }
        return null;
    }

    /**
     * Install a module: write its module.xml and keep the module as read back from it.
     * 
     * @param module
     *            The module
     * @throws AntxException
     */
    public void installModule(Module module) throws AntxException {
        module.setRepository(this);
        try {
            new ModuleSerializer().saveModule(module, dir);
        } catch (IOException e) {
            throw new AntxException("Failed to write module " + module.getName(), e);
        } catch (SAXException e) {
            throw new AntxException("Failed to write module " + module.getName(), e);
        }
        modules.remove(module.getName());
        getModule(module.getName());
    }

    /**
     * Uninstall a library: remove it from its module, delete its item files that lie inside the
     * module directory, then rewrite the module's module.xml, or drop it when no library is left.
     * 
     * @param library
     *            A library of this repository
     * @param project
     *            The project in whose context the item paths are evaluated
     * @throws AntxException
     */
    public void uninstallLibrary(Library library, Project project) throws AntxException {
        Module module = library.getModule();
        for (Iterator i = library.getLibraryItems().iterator(); i.hasNext();) {
            LibraryItem libraryItem = (LibraryItem) i.next();
            if (project != null) {
                libraryItem.evaluate(project).delete(module.getBasedir());
            } else {
                libraryItem.delete(module.getBasedir());
            }
        }
        module.removeLibrary(library);
        if (module.getLibraries().isEmpty()) {
            // removeLibrary dropped module.xml and the module dir; empty parents of a
            // "group/name" module go too
            modules.remove(module.getName());
            File parent = module.getBasedir().getFile().getParentFile();
            while (parent.getPath().startsWith(dir.getPath() + File.separator) && parent.delete()) {
                parent = parent.getParentFile();
            }
        } else {
            installModule(module);
        }
    }

    private Module loadModule(String moduleName, File moduleFile) throws AntxException {
        Module module = new Module(moduleName, moduleFile);
        module.setRepository(this);
        try {
            new ModuleLoader().loadModule(module);
        } catch (IOException e) {
            throw new AntxException("Failed to read module file " + moduleFile, e);
        } catch (SAXException e) {
            throw new AntxException("Failed to read module file " + moduleFile, e);
        }
        return module;
    }

    public String toString() {
        return name + ": " + dir;
    }
}
