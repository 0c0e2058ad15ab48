package com.alibaba.antx.repository;

import com.alibaba.antx.AbstractAntxComponent;
import com.alibaba.antx.AntxConstant;
import com.alibaba.antx.AntxException;
import com.alibaba.antx.AntxSession;
import com.alibaba.antx.jelly.AntxJellyContext;
import com.alibaba.antx.repository.module.Library;
import com.alibaba.antx.repository.module.LibraryURI;
import com.alibaba.antx.util.Profiler;
import com.alibaba.antx.util.StringUtil;
import com.alibaba.toolkit.util.collection.ArrayHashMap;
import com.alibaba.toolkit.util.collection.ListMap;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

/**
 * The repositories of a session, looked up by name: "local" (the directory of
 * antx.repository.local, where libraries are installed by default) and "shared" (the directory of
 * antx.repository). Libraries are looked up in that order.
 */
public class RepositoryManager extends AbstractAntxComponent {

    /**
     * Name of the repository in antx.repository.local
     */
    public static final String LOCAL_REPOSITORY = "local";

    /**
     * Name of the repository in antx.repository
     */
    public static final String SHARED_REPOSITORY = "shared";

    private AntxSession antxSession;

    /**
     * Repositories by name, in lookup order
     */
    private ListMap repositories = new ArrayHashMap();

    public RepositoryManager(AntxSession antxSession) {
        this.antxSession = antxSession;
    }

    /**
     * Open the repositories named by the session's root context. With preload every module is read
     * now, else each module is read when first used.
     * 
     * @param preload
     *            whether to read every module now
     * @throws AntxException
     */
    public void initialize(boolean preload) throws AntxException {
        repositories.clear();
        AntxJellyContext context = antxSession.getRootContext();
        if (context != null) {
            addRepository(LOCAL_REPOSITORY, context.getString(AntxConstant.CTX_ANTX_REPOSITORY_LOCAL));
            addRepository(SHARED_REPOSITORY, context.getString(AntxConstant.CTX_ANTX_REPOSITORY));
        }
        if (preload) {
            for (Iterator i = repositories.values().iterator(); i.hasNext();) {
                Repository repository = (Repository) i.next();
                try {
                    Profiler.enter("Preloading repository " + repository);
                    repository.preload();
                } finally {
                    Profiler.release();
                }
            }
        }
    }

    /**
     * A directory given for both names is opened once, under the first name.
     */
    private void addRepository(String name, String dir) throws AntxException {
        if (StringUtil.isEmpty(dir))
            return;
        File file;
        try {
            file = new File(dir).getCanonicalFile();
        } catch (IOException e) {
            throw new AntxException("Invalid repository directory " + dir, e);
        }
        for (Iterator i = repositories.values().iterator(); i.hasNext();) {
            Repository repository = (Repository) i.next();
            if (repository.getDir().equals(file)) {
                repositories.put(name, repository);
                return;
            }
        }
        repositories.put(name, new Repository(name, file));
    }

    /**
     * Get a repository by name
     * 
     * @param name
     *            "local" or "shared"
     * @return The repository, or null if there is none of that name
     */
    public Repository getRepository(String name) {
        return (Repository) repositories.get(name);
    }

    /**
     * Find a library in the local repository, then in the shared one
     * 
     * @param uri
     *            Library URI
     * @return The library, or null if no repository holds it
     * @throws AntxException
     *             if a module file cannot be read
     */
    public Library findLibrary(LibraryURI uri) throws AntxException {
        for (Iterator i = repositories.values().iterator(); i.hasNext();) {
            Library library = ((Repository) i.next()).getLibrary(uri);
            if (library != null)
                return library;
        }
        return null;
    }
}
