/*
 * Holds the state of one build run: the root Jelly context, the root descriptor file, the root and
 * current projects, the plugin and repository managers, and a cache of every project loaded from a
 * descriptor. The root context and root descriptor must be set before initialize. initialize then
 * prepares the repository manager, then the plugin manager, and finally loads the root project
 * through getProject. getProject hands creation to AntxUtil.createProject, which calls back into
 * getProject for parent descriptors and into getDefaultProject, so the cache also catches cyclic
 * extends chains. attainGoals clears per-project sessions and then lets the plugin manager run the
 * goals of a project.
 */
package com.alibaba.antx;

import com.alibaba.antx.jelly.AntxJellyContext;
import com.alibaba.antx.plugin.PluginManager;
import com.alibaba.antx.pom.project.Project;
import com.alibaba.antx.repository.RepositoryManager;
import com.alibaba.antx.util.FileUtil;
import com.alibaba.antx.util.Profiler;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AntxSession extends AbstractAntxComponent {
    
    private AntxJellyContext rootContext;
    
    private File rootDescriptorFile;
    
    private Project rootProject;
    
    /**
     * Null means no project was chosen, and getCurrentProject then falls back to the root project.
     */
    private Project currentProject;
    
    /**
     * Both managers receive this session when constructed, so they exist before initialize runs.
     */
    private PluginManager pluginManager = new PluginManager(this);
    
    private RepositoryManager repositoryManager = new RepositoryManager(this);
    
    /**
     * Passed straight to RepositoryManager.initialize during initialize.
     */
    private boolean preloadRepository;
    
    /**
     * Maps a canonical descriptor URL string to its Project. A key mapped to null marks a
     * descriptor whose creation is still in progress higher up the call stack.
     */
    private Map poms = new HashMap();
    
    /**
     * Maps each project's unique key to its project, so that two descriptor files producing the
     * same key are rejected.
     */
    private Map pomKeys = new HashMap();
    
    public AntxJellyContext getRootContext() {
        return rootContext;
    }
    
    public void setRootContext(AntxJellyContext context) {
        this.rootContext = context;
    }
    
    public File getRootDescriptorFile() {
        return rootDescriptorFile;
    }
    
    public void setRootDescriptorFile(File file) {
        this.rootDescriptorFile = file;
    }
    
    public Project getRootProject() {
        return rootProject;
    }
    
    public void setRootProject(Project rootProject) {
        this.rootProject = rootProject;
    }

    public Project getCurrentProject() {
        return currentProject == null ? getRootProject() : currentProject;
    }

    public void setCurrentProject(Project currentProject) {
        this.currentProject = currentProject;
    }
    
    public void prepareForGoal(String goalName, Project project) throws AntxException {
        getPluginManager().prepareForGoal(goalName, project);
    }
    
    public void setPreloadRepository(boolean preloadRepository) {
        this.preloadRepository = preloadRepository;
    }
    
    /**
     * Lookup only: a descriptor that is not cached yet gives null. An AntxException from resolving
     * the canonical path is also turned into null.
     */
    public Project getProject(File descriptorFile) {
        try {
            return getProject(descriptorFile, false);
        }
        catch (AntxException e) {
            // ignore
            return null;
        }
    }
    
    /**
     * The built-in default project is read once from a classpath resource and cached under that
     * resource's URL string. It is also registered by unique key, so no later project may claim
     * the same key.
     */
    public Project getDefaultProject() throws AntxException {
        URL descriptorURL = getClass().getClassLoader().getResource(AntxConstant.ANTX_DEFAULT_POM_DESCRIPTOR);
        String descriptorURLString = descriptorURL.toExternalForm();
        Project defaultProject = (Project)poms.get(descriptorURLString);
        if (defaultProject == null) {
            defaultProject = AntxUtil.createDefaultProject(descriptorURL, this);
            pomKeys.put(defaultProject.getUniqueKey(), defaultProject);
            poms.put(descriptorURLString, defaultProject);
        }
        return defaultProject;
    }
    
    public Project getProject(File descriptorFile, boolean create) throws AntxException {
        return getProject(descriptorFile, create, false);
    }

    public Project getPluginProject(File descriptorFile, boolean create) throws AntxException {
        return getProject(descriptorFile, create, true);
    }
    
    private Project getProject(File descriptorFile, boolean create, boolean isPlugin) throws AntxException {
        // Normalizing and then canonicalizing makes relative paths, ".." segments and links to one
        // file share a single cache entry.
        descriptorFile = new File(FileUtil.normalizePath(descriptorFile.getAbsolutePath()));
        String canonicalURL = getCanonicalURL(descriptorFile);
        Project project = (Project)poms.get(canonicalURL);
        if (project == null && create) {
            // A key that is present but mapped to null is a descriptor still being built. For
            // example, if A extends B and B extends A, creating A stores A→null. createProject(A)
            // then requests B, which stores B→null. createProject(B) then requests A, finds the
            // null placeholder and throws.
            if (poms.containsKey(canonicalURL))
                throw new AntxException("Cyclic extension detected: " + canonicalURL);
            // The placeholder must go in before createProject runs, because parent resolution can
            // re-enter this method.
            poms.put(canonicalURL, null);
            try {
                // ok, create and configure project
                project = AntxUtil.createProject(descriptorFile, this, isPlugin);
                Object projectKey = project.getUniqueKey();
                // A different descriptor already produced this unique key, so the new project is
                // rejected rather than overwriting the first one.
                Project alreadyExists = (Project)pomKeys.get(projectKey);
                if (alreadyExists != null)
                    throw new AntxException("Duplicated " + projectKey + ": "
                        + alreadyExists.getDescriptorFile() + " and " + project.getDescriptorFile());
                pomKeys.put(projectKey, project);
                poms.put(canonicalURL, project);
            }
            catch (AntxException e) {
                // a failed file is read again, not taken for a cycle, when it is asked for later
                poms.remove(canonicalURL);
                throw e;
            }
        }
        return project;
    }

    private String getCanonicalURL(File file) throws AntxException {
        try {
            return file.getCanonicalFile().toURI().toURL().toExternalForm();
        }
        catch (MalformedURLException e) {
            throw new AntxException(e);
        }
        catch (IOException e) {
            throw new AntxException(e);
        }
    }
    
    public RepositoryManager getRepositoryManager() {
        return repositoryManager;
    }
    
    public PluginManager getPluginManager() {
        return pluginManager;
    }
    
    public Collection getGoals() {
        return getPluginManager().getGoals();
    }
    
    public void loadProjectScript(File scriptFile, Project project) throws AntxException {
        getPluginManager().loadProjectScript(scriptFile, project);
    }
    
    /**
     * Every cached project has its sessions cleared, skipping in-progress placeholders, before the
     * current project's goals run.
     */
    public void attainGoals() throws AntxException {
        // clear sessions
        for (Iterator i=poms.values().iterator(); i.hasNext(); ) {
            Project project = (Project)i.next();
            if (project != null)
                project.clearSessions();
        }
        getPluginManager().attainGoals(getCurrentProject());
    }
    
    /**
     * Placeholders, plugin projects and the project with id "system/default-project" are left out.
     * The order follows HashMap iteration and is therefore unspecified.
     */
    public Project[] getProjects() throws AntxException {
        List projects = new ArrayList(poms.size());
        for (Iterator i=poms.values().iterator(); i.hasNext(); ) {
            Project project = (Project)i.next();
            if (project != null && !project.isPluginProject() && !"system/default-project".equals(project.getId()))
                projects.add(project);
        }
        return (Project[])projects.toArray(new Project[projects.size()]);
    }
    
    /**
     * The given project becomes current while its goals run, so getCurrentProject reports it. The
     * previous value is put back after the plugin manager returns, and the profiler section is
     * released in every case.
     */
    public void attainGoals(Project project) throws AntxException {
        try {
            Profiler.enter("Attaining goals");
            Project saveCurrentProject = getCurrentProject();
            setCurrentProject(project);
            project.clearSessions();
            getPluginManager().attainGoals(project);
            setCurrentProject(saveCurrentProject);
        }
        finally {
            Profiler.release();
        }
    }
    
    /**
     * The three steps run in a fixed order, and each is wrapped in its own Profiler enter/release
     * pair.
     */
    public void initialize() throws AntxException {
        try {
            // initialize repository manager
            Profiler.enter("Initializing repository manager");
            initializeRepositoryManager();
        }
        finally {
            Profiler.release();
        }
        try {
            // initialize plugin manager
            Profiler.enter("Initializing plugin manager");
            initializePluginManager();
        }
        finally {
            Profiler.release();
        }
        try {
            // initialize root project
            Profiler.enter("Initializing root project");
            initializeRootProject();
        }
        finally {
            Profiler.release();
        }
    }
    
    private void initializeRepositoryManager() throws AntxException {
        getRepositoryManager().initialize(preloadRepository);
    }
    
    private void initializePluginManager() throws AntxException {
        getPluginManager().initialize();
    }
    
    private void initializeRootProject() throws AntxException {
        // create root project by processing the root descriptor file
        File descriptorFile = getRootDescriptorFile();
        // The root project is created with create=true, which also loads its whole extends chain
        // into the cache.
        setRootProject(getProject(descriptorFile, true));
    }
        
    /**
     * An empty abstract path, which resolves to the process working directory once it is made
     * absolute.
     */
    private File getBaseDir() {
        return new File("");
    }
}
