/*
 * Unpacks plugin jars into a per-plugin directory, analyzes each plugin's script into a persistent
 * cache of plugins, goals and callbacks, and later loads plugins into a project on demand when
 * goals are attained. initialize() must run first: it resolves the three directories that the path
 * helpers build on, unpacks jars from the plugin directory and the local plugin directory, prunes
 * and analyzes the unpacked directories, and saves the cache only if something changed. Attaining
 * a goal walks its prerequisites breadth-first. Each plugin that owns a goal, or is named by a
 * goal's callbacks, is loaded by adding its directory and dependency classpath to the shared antx
 * class realm and running its Jelly script in a child context of the project. The loadedPlugins
 * set, keyed by project and plugin name, stops a plugin or project script from loading twice in
 * the same project.
 */
package com.alibaba.antx.plugin;

import com.alibaba.antx.AntxConstant;
import com.alibaba.antx.AntxException;
import com.alibaba.antx.AntxSession;
import com.alibaba.antx.AntxUtil;
import com.alibaba.antx.jelly.AntxJellyContext;
import com.alibaba.antx.jelly.JellyUtil;
import com.alibaba.antx.pom.build.BuildDependencies;
import com.alibaba.antx.pom.build.Section;
import com.alibaba.antx.pom.project.Project;
import com.alibaba.antx.repository.query.LibraryPathQuery;
import com.alibaba.antx.util.FileUtil;
import com.alibaba.antx.util.Profiler;
import com.alibaba.antx.util.StringUtil;
import com.alibaba.antx.util.ZipUtil;
import com.werken.classworlds.ClassRealm;
import com.werken.classworlds.NoSuchRealmException;
import com.werken.werkz.NoActionDefinitionException;
import com.werken.werkz.Session;
import com.werken.werkz.UnattainableGoalException;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PluginManager {
    private final Log log = LogFactory.getLog(PluginManager.class);

    /**
     * Supplies the root context directories and builds plugin projects from their descriptors.
     */
    private AntxSession session;
    /**
     * Persistent cache of installed plugins, saved and loaded from the unpacked plugin directory.
     */
    private PluginCacheManager cacheManager;
    /**
     * Holds the analysis of project scripts loaded through loadProjectScript; prepareForGoal
     * consults it before the persistent cache.
     */
    private PluginCacheManager tempCacheManager;
    /**
     * ProjectPluginKey entries for loaded plugins, and also for project scripts keyed by their
     * canonical path.
     */
    private Set loadedPlugins;
    private boolean initialized;
    private File pluginDir;
    private File pluginDirLocal;
    private File unpackedPluginDir;

    public PluginManager(AntxSession session) {
        this.session = session;
        this.cacheManager = new PluginCacheManager();
        this.tempCacheManager = new PluginCacheManager();
        this.loadedPlugins = new HashSet();

    }

    public File getPluginDir() {
        return pluginDir;
    }

    public File getPluginDirLocal() {
        return pluginDirLocal;
    }

    public File getUnpackedPluginDir() {
        return unpackedPluginDir;
    }

    public File getUnpackedPluginDir(String pluginName) {
        return new File(getUnpackedPluginDir(), pluginName);
    }

    public File getPluginScript(String pluginName) {
        return new File(getUnpackedPluginDir(pluginName), AntxConstant.PLUGIN_SCRIPT_FILE);
    }

    public File getPluginDescriptor(String pluginName) {
        return new File(getUnpackedPluginDir(pluginName), AntxConstant.POM_DESCRIPTOR);
    }

    /**
     * Only goals from the persistent plugin cache are returned; goals found in project scripts are
     * not included.
     */
    public Collection getGoals() {
        return cacheManager.getPluginCache().getGoals().values();
    }

    public void initialize() throws AntxException {
        if (initialized) {
            return;
        }

        log.info("Initializing Plugins!");

        // These directories stay null until initialize runs, so the path helpers above depend on
        // it having been called.
        pluginDir = FileUtil.getCanonicalFile(session.getRootContext().getPluginDir());
        pluginDirLocal = FileUtil.getCanonicalFile(session.getRootContext().getPluginDirLocal());
        unpackedPluginDir = FileUtil.getCanonicalFile(session.getRootContext().getUnpackedPluginDir());

        log.debug("Set plugin source directory to " + getPluginDir().getAbsolutePath());
        log.debug("Set local plugin source directory to " + getPluginDirLocal().getAbsolutePath());
        log.debug("Set plugin cache directory to " + getUnpackedPluginDir().getAbsolutePath());

        cacheManager.setUnpackedPluginsDir(getUnpackedPluginDir());

        // A failed cache load is treated as a stale cache, which forces a save at the end even if
        // nothing else changes.
        boolean updateCache = false;

        try {
            cacheManager.loadCache();
        } catch (AntxException e) {
            updateCache = true;
        }

        // Collects the names of every jar in both source directories, so processPlugins can delete
        // unpacked directories whose jar is gone.
        final Set pluginJars = new HashSet();
        // The non-short-circuit |= ensures every step runs even after an earlier one has reported
        // a change.
        updateCache |= unpackPlugins(pluginJars, getPluginDir());
        // The canonical paths are compared so that one directory is not scanned twice. A
        // same-named jar in the local directory is checked against whatever directory exists at
        // that point.
        if (!getPluginDir().equals(getPluginDirLocal())) {
            updateCache |= unpackPlugins(pluginJars, getPluginDirLocal());
        }
        updateCache |= processPlugins(pluginJars);

        if (updateCache) {
            cacheManager.saveCache();
        }

        initialized = true;

        log.info("Finished initializing Plugins!");
    }

    /**
     * Extracts each jar that is new or newer than its unpacked copy. It adds each jar's name to
     * pluginJars and returns true if any jar was extracted.
     */
    private boolean unpackPlugins(Set pluginJars, final File pluginDir)
            throws AntxException {
        boolean updated = false;

        File[] files = pluginDir.listFiles(new FileFilter() {
            public boolean accept(File file) {
                return file.isFile() && file.getName().endsWith(".jar");
            }
        });

        // listFiles returns null when the directory is missing or is not a directory, and that is
        // treated as having no plugins.
        if (files == null) {
            return updated;
        }

        log.info("Unpacking plugins from directory --> "
                + pluginDir.getAbsolutePath());

        for (int i = 0; i < files.length; i++) {
            String pluginName = files[i].getName();

            // The FileFilter guarantees the ".jar" suffix, so lastIndexOf is never -1. For
            // example, "foo-1.0.jar" becomes the plugin name "foo-1.0".
            pluginName = pluginName.substring(0, pluginName.lastIndexOf(".jar"));

            pluginJars.add(pluginName);

            File unzipDir = getUnpackedPluginDir(pluginName);

            // if there's no directory, or the jar is newer than the
            // directory, recreate the directory
            if (!unzipDir.exists() || files[i].lastModified() > unzipDir.lastModified()) {
                // The directory's timestamp alone can look stale. The processed marker gives a
                // second timestamp, and extraction happens only when the marker is also missing or
                // older than the jar.
                File processed = getPluginProcessedMarker(unzipDir.getName());

                if (!processed.exists() || files[i].lastModified() > processed.lastModified()) {
                    // The marker is removed first, so a failed extraction leaves the plugin
                    // looking unprocessed.
                    processed.delete();

                    updated = true;

                    log.debug("Unpacking '" + pluginName + "' plugin to directory --> " + unzipDir.getAbsolutePath());

                    // Dropping the cache entry makes isPluginCached false, so processPlugins
                    // analyzes the fresh copy.
                    cacheManager.getPluginCache().invalidatePlugin(pluginName);

                    try {
                        // The old contents are wiped so that files removed from the new jar do not
                        // survive.
                        FileUtil.deleteDirectory(unzipDir);
                        unzipDir.mkdir();
                        ZipUtil.expandFile(files[i], unzipDir, true);
                    } catch (IOException e) {
                        throw new AntxException("Unable to extract plugin: " + files[i], e);
                    }
                }
            }
        }

        return updated;
    }

    /**
     * Reconciles the unpacked directories with pluginJars. It returns true if any directory was
     * removed or analyzed.
     */
    private boolean processPlugins(Set pluginJars) throws AntxException {
        boolean updated = false;

        File[] files = getUnpackedPluginDir().listFiles(new FileFilter() {
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });


        log.info("Processing unpacked plugins in " +
                getUnpackedPluginDir().getAbsolutePath());

        for (int i = 0; i < files.length; i++) {
            String pluginName = files[i].getName();

            // A directory with no matching jar in either source directory is an orphan. It is
            // deleted and its cache entry is dropped.
            if (!pluginJars.contains(pluginName)) {
                updated = true;

                try {
                    FileUtil.deleteDirectory(files[i]);
                } catch (IOException e) {
                    throw new AntxException(e);
                }

                cacheManager.getPluginCache().invalidatePlugin(pluginName);

                continue;
            }

            // Only plugins missing from the cache, whether new or invalidated during unpacking,
            // are analyzed.
            if (isPluginCached(pluginName)) {
                continue;
            }

            updated = true;

            try {
                log.info("Processing Plugin: " + pluginName);

                File pluginScript = getPluginScript(pluginName);

                // A plugin without a script is not analyzed but is still marked as processed.
                if (pluginScript.exists()) {
                    cacheManager.setPluginScript(pluginScript);
                    cacheManager.analyzePlugin();
                }

                try {
                    FileUtil.writeFile(getPluginProcessedMarker(pluginName), "plugin has been processed.");
                } catch (IOException e) {
                    throw new AntxException(e);
                }
            } catch (AntxException e) {
                log.error("load plugin failed: " + files[i].getName());
                throw e;
            }
        }

        return updated;
    }

    private File getPluginProcessedMarker(String pluginName) {
        return new File(getUnpackedPluginDir(pluginName), ".processed");
    }

    private boolean isPluginCached(String pluginName) {
        return cacheManager.getPluginCache().getPlugin(pluginName) != null;
    }

    /**
     * Prefers a goal from the project-script cache and falls back to the plugin cache. It returns
     * an empty set when neither knows the name.
     */
    private Collection getPrerequisites(String goalName) {
        Goal goal = tempCacheManager.getPluginCache().getGoal(goalName);

        if (goal == null) {
            goal = cacheManager.getPluginCache().getGoal(goalName);
        }

        return (goal == null ? Collections.EMPTY_SET : goal.getPrerequisites());
    }

    /**
     * Breadth-first walk from goalName through prerequisites. The prepared set skips repeats and
     * cycles: if A needs B and C and B needs C, C is taken twice from the queue but prepared once.
     */
    public void prepareForGoal(String goalName, Project project) throws AntxException {
        LinkedList goalsToPrepare = new LinkedList();
        Set prepared = new HashSet();

        goalsToPrepare.add(goalName);

        while (!goalsToPrepare.isEmpty()) {
            String goalToPrepare = (String) goalsToPrepare.removeFirst();

            if (prepared.contains(goalToPrepare)) {
                continue;
            }

            prepared.add(goalToPrepare);

            Goal goal = tempCacheManager.getPluginCache().getGoal(goalToPrepare);

            // A project-script goal is kept only if the project's werkz model already defines that
            // name. Otherwise the plugin cache's goal is used.
            if (goal == null || project.getContext().getWerkzProject().getGoal(goal.getName()) == null) {
                goal = cacheManager.getPluginCache().getGoal(goalToPrepare);
            }

            // Callback plugins are loaded even when no goal of that name is known, so hooks on an
            // undefined goal still load their plugins.
            prepareForCallbacks(goalToPrepare, project);

            if (goal != null) {
                // Loading the owning plugin runs its script, which defines the goal in the werkz
                // project before attainGoal looks it up.
                loadPlugin(goal.getPlugin().getName(), project);


                goalsToPrepare.addAll(goal.getPrerequisites());
            }
        }
    }

    /**
     * Looks up all four callback kinds in the persistent cache and loads every plugin named by
     * each callback that exists.
     */
    private void prepareForCallbacks(String goalName, Project project) throws AntxException {
        Callback preCallback = cacheManager.getPluginCache().getPreCallback(goalName);
        Callback preActionCallback = cacheManager.getPluginCache().getPreActionCallback(goalName);
        Callback postCallback = cacheManager.getPluginCache().getPostCallback(goalName);
        Callback postActionCallback = cacheManager.getPluginCache().getPostActionCallback(goalName);

        if (preCallback != null) {
            loadPlugins(preCallback.getPluginNames(), project);
        }

        if (preActionCallback != null) {
            loadPlugins(preActionCallback.getPluginNames(), project);
        }

        if (postCallback != null) {
            loadPlugins(postCallback.getPluginNames(), project);
        }

        if (postActionCallback != null) {
            loadPlugins(postActionCallback.getPluginNames(), project);
        }
    }

    /**
     * For each dynamic taglib URI the plugin depends on, loads the plugin that defines that
     * taglib.
     */
    private void prepareDynaTaglibs(String pluginName, Project project) throws AntxException {
        Plugin plugin = cacheManager.getPluginCache().getPlugin(pluginName);

        if (plugin != null) {
            for (Iterator i = plugin.getDynaTaglibDependencies().iterator(); i.hasNext();) {
                String taglibURI = (String) i.next();

                prepareDynaTaglib(taglibURI, project);
            }
        }
    }

    private void prepareDynaTaglib(String taglibURI, Project project) throws AntxException {
        Plugin plugin = cacheManager.getPluginCache().getDynaTaglibPlugin(taglibURI);

        if (plugin != null) {
            loadPlugin(plugin.getName(), project);
        }
    }

    private void loadPlugins(Collection pluginNames, Project project) throws AntxException {
        for (Iterator i = pluginNames.iterator(); i.hasNext();) {
            String pluginName = (String) i.next();

            loadPlugin(pluginName, project);
        }
    }

    /**
     * Loads a plugin into a project at most once. Taglib providers load first so their tags exist
     * when this script runs. The plugin directory and its dependencies join the class realm before
     * the script executes.
     */
    private void loadPlugin(String pluginName, Project project) throws AntxException {
        if (isPluginLoaded(project, pluginName)) {
            return;
        }

        File pluginScript = getPluginScript(pluginName);

        // A plugin without a script is skipped silently and is not recorded as loaded.
        if (!pluginScript.exists()) {
            return;
        }

        prepareDynaTaglibs(pluginName, project);

        File pluginDir = getUnpackedPluginDir(pluginName);

        try {
            ClassRealm realm = AntxUtil.getClassWorld().getRealm(AntxConstant.CLASS_LOADER_ANTX);

            realm.addConstituent(pluginDir.toURI().toURL());
        } catch (MalformedURLException e) {
            throw new AntxException(e);
        } catch (NoSuchRealmException e) {
            throw new AntxException(e);
        }

        log.info("Loading plugin " + pluginName + " for project " + project.getId());

        Project pluginProject = session.getPluginProject(getPluginDescriptor(pluginName), true);

        // Plugin POM defaults are merged into the project before the script runs, so the script
        // sees them.
        project.mergePluginDefault(pluginProject);

        processPluginDependencies(pluginProject);

        // A child context lets plugin variables such as "plugin.dir" shadow the project context
        // without changing it.
        AntxJellyContext pluginContext = new AntxJellyContext(project.getContext());

        pluginContext.setVariable("plugin", pluginProject);
        pluginContext.setVariable("plugin.dir", pluginDir);
        pluginContext.setVariable("plugin.resources", new File(pluginDir, "plugin-resources"));

        project.addPluginContext(pluginProject.getUniqueKey(), pluginContext);

        // Running a plugin script may change the werkz default goal. The project's value is saved
        // here and restored after the script, so plugins never replace it. This throws if the
        // project has no werkz project.
        String defaultGoal = getDefaultGoalName(project);

        try {
            JellyUtil.runScript(pluginScript, pluginScript.toURI().toURL(), pluginContext, pluginContext.getXMLOutput());
        } catch (MalformedURLException e) {
            throw new AntxException(e);
        } catch (Exception e) {
            throw new AntxException(e);
        }

        setDefaultGoalName(project, defaultGoal);

        // Recorded only after the script succeeds, so a failed load is attempted again on the next
        // request.
        loadedPlugins.add(new ProjectPluginKey(project, pluginName));
    }

    /**
     * Resolves the plugin's default-section dependencies to a classpath and adds each existing
     * entry to the antx realm. When there is no default section, null dependencies are passed to
     * the query.
     */
    private void processPluginDependencies(Project pluginProject) throws AntxException {
        Section section = pluginProject.getBuild().getDefaultSection();
        BuildDependencies deps = (section == null ? null : section.getDependencies());
        LibraryPathQuery query = new LibraryPathQuery(pluginProject);

        query.setAntxJellyContext(pluginProject.getContext());
        query.setDependencies(deps);

        File[] classpath = query.getClassPath();

        for (int i = 0; i < classpath.length; i++) {
            File path = classpath[i];

            if (path.exists()) {
                try {
                    ClassRealm realm = AntxUtil.getClassWorld().getRealm(AntxConstant.CLASS_LOADER_ANTX);

                    realm.addConstituent(path.toURI().toURL());
                } catch (MalformedURLException e) {
                    throw new AntxException(e);
                } catch (NoSuchRealmException e) {
                    throw new AntxException(e);
                }
            }
        }
    }

    private boolean isPluginLoaded(Project project, String pluginName) {
        return loadedPlugins.contains(new ProjectPluginKey(project, pluginName));
    }

    /**
     * Identity of a plugin within one project. Equality uses the project's unique key and the
     * plugin name, and the hash is the XOR of their hashes.
     */
    private static class ProjectPluginKey {
        private Object projectKey;
        private String pluginName;

        public ProjectPluginKey(Project project, String pluginName) {
            projectKey = project.getUniqueKey();
            this.pluginName = pluginName;
        }

        public Object getProjectKey() {
            return projectKey;
        }

        public String getPluginName() {
            return pluginName;
        }

        public boolean equals(Object other) {
            if (other == this) {
                return true;
            }

            if (!(other instanceof ProjectPluginKey)) {
                return false;
            }

            ProjectPluginKey otherKey = (ProjectPluginKey) other;

            return getProjectKey().equals(otherKey.getProjectKey())
                    && getPluginName().equals(otherKey.getPluginName());
        }

        public int hashCode() {
            return getProjectKey().hashCode() ^ getPluginName().hashCode();
        }

        public String toString() {
            return "ProjectPlugin(project=" + getProjectKey() + ", plugin="
                    + getPluginName() + ")";
        }
    }

    /**
     * Runs build:start, then loads the project script, then attains the requested goals, then runs
     * build:end. The script loads after build:start, so its goals and default goal are known when
     * the names are resolved.
     */
    public void attainGoals(Project project) throws AntxException {
        final Session session = project.getOrCreateSession();
        attainGoal(project, session, "build:start");
        project.loadScript();
        List goalNames = new ArrayList(project.getGoalNames());
        // Each case-insensitive "default" entry is replaced by the werkz default goal, or dropped
        // if there is none. For example, ["default", "jar"] with no default becomes ["jar"].
        for (int i = 0; i < goalNames.size(); ++i) {
            String goalName = (String) goalNames.get(i);
            if (AntxConstant.DEFAULT_GOAL_NAME.equalsIgnoreCase(goalName)) {
                String defaultGoalName = getDefaultGoalName(project);
                if (defaultGoalName != null) {
                    goalNames.set(i, defaultGoalName);
                } else {
                    // Decrementing after remove(int) makes the loop revisit the index, where the
                    // next element has shifted.
                    goalNames.remove(i--);
                }
            }
        }
        // An empty list, whether requested that way or emptied above, falls back to the default
        // goal, if one exists.
        if (goalNames.size() == 0) {
            String defaultGoalName = getDefaultGoalName(project);
            if (defaultGoalName != null) {
                goalNames.add(defaultGoalName);
            }
        }
        project.setGoalNames(goalNames);
        attainGoals(project.getGoalNames(), project);
        attainGoal(project, session, "build:end");
    }

    /**
     * Both accessors require a werkz project. Without one they throw, and this also covers the
     * path where loadPlugin saves the default goal.
     */
    private String getDefaultGoalName(Project project) throws AntxException {
        if (project.getContext().getWerkzProject() == null) {
            throw new AntxException("No goal specified and no project.xml found.");
        }

        return project.getContext().getWerkzProject().getDefaultGoalName();
    }

    private void setDefaultGoalName(Project project, String defaultGoal) throws AntxException {
        if (project.getContext().getWerkzProject() == null) {
            throw new AntxException("No goal specified and no project.xml found.");
        }

        project.getContext().getWerkzProject().setDefaultGoalName(defaultGoal);
    }

    public void attainGoals(Collection goals, Project project) throws AntxException {
        attainGoals((String[]) goals.toArray(new String[goals.size()]), project);
    }

    /**
     * Splits a string of goal names with StringUtil.split and attains them in order.
     */
    public void attainGoals(String goals, Project project) throws AntxException {
        attainGoals(StringUtil.split(goals), project);
    }

    public void attainGoals(String[] goals, Project project) throws AntxException {
        // Returns before creating a session when there is nothing to attain.
        if (goals.length == 0) {
            return;
        }

        Session session = project.getOrCreateSession();

        for (int i = 0; i < goals.length; i++) {
            attainGoal(project, session, goals[i]);
        }
    }

    /**
     * The Profiler section is released in finally, so enter and release stay paired even when
     * preparation or attainment throws.
     */
    private void attainGoal(Project project, Session session, String goalName) throws AntxException {
        try {
            Profiler.enter("Attaining goal " + goalName + " for project "
                    + project.getId());

            // Preparation must come first: the goal only exists in the werkz project once its
            // plugin's script has run.
            prepareForGoal(goalName, project);

            com.werken.werkz.Goal goal = project.getContext().getWerkzProject().getGoal(goalName);

            if (goal == null) {
                throw new AntxException("Unknwon goal " + goalName);
            }

            try {
                goal.attain(session);
            } catch (UnattainableGoalException e) {
                throw new AntxException(e);
            } catch (NoActionDefinitionException e) {
                throw new AntxException(e);
            }
        } finally {
            Profiler.release();
        }
    }

    /**
     * Runs a project's own script once per project. The canonical path is the key, so different
     * spellings of the same file count as one load.
     */
    public void loadProjectScript(File scriptFile, Project project)
            throws AntxException {
        String scriptFilePath = null;

        try {
            scriptFilePath = scriptFile.getCanonicalPath();
        } catch (IOException e) {
            throw new AntxException(e);
        }

        if (isPluginLoaded(project, scriptFilePath)) {
            return;
        }

        if (!scriptFile.exists()) {
            return;
        }

        log.info("Loading project script " + scriptFilePath);

        // Analysis goes to the temporary cache, so goals defined by the script take priority in
        // prepareForGoal.
        tempCacheManager.setPluginScript(scriptFile);
        tempCacheManager.analyzePlugin();

        // Plugins providing taglibs used by any plugin in the temporary cache are loaded before
        // the script runs.
        for (Iterator i = tempCacheManager.getPluginCache().getPlugins().values().iterator(); i.hasNext();) {
            Plugin plugin = (Plugin) i.next();

            for (Iterator j = plugin.getDynaTaglibDependencies().iterator(); j.hasNext();) {
                String taglibURI = (String) j.next();

                prepareDynaTaglib(taglibURI, project);
            }
        }

        try {
            // Unlike plugin scripts, the project script runs directly in the project's own context
            // rather than a child context.
            JellyUtil.runScript(scriptFile, scriptFile.toURI().toURL(), project.getContext(), project.getContext().getXMLOutput());
        } catch (MalformedURLException e) {
            throw new AntxException(e);
        } catch (Exception e) {
            throw new AntxException(e);
        }

        // This throws if the script left the project without a werkz project.
        log.debug("Default goal for project " + project.getId() + " is " + getDefaultGoalName(project));

        // Recorded under the script path only after a successful run, sharing the set with plugin
        // names.
        loadedPlugins.add(new ProjectPluginKey(project, scriptFilePath));
    }
}
