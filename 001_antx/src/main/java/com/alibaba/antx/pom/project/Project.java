package com.alibaba.antx.pom.project;

import com.alibaba.antx.AntProjectBuilder;
import com.alibaba.antx.AntxConstant;
import com.alibaba.antx.AntxException;
import com.alibaba.antx.AntxRuntimeException;
import com.alibaba.antx.jelly.AntxJellyContext;
import com.alibaba.antx.jelly.AntxJellySession;
import com.alibaba.antx.jelly.JellyUtil;
import com.alibaba.antx.pom.MergeFailedException;
import com.alibaba.antx.pom.NodeConfigurationException;
import com.alibaba.antx.pom.build.Build;
import com.alibaba.antx.pom.build.BuildDependencies;
import com.alibaba.antx.pom.build.Section;
import com.alibaba.antx.pom.core.Configurable;
import com.alibaba.antx.pom.core.MapNode;
import com.alibaba.antx.pom.core.Node;
import com.alibaba.antx.repository.module.LibraryURI;
import com.alibaba.antx.util.StringUtil;
import com.werken.werkz.WerkzProject;
import org.apache.avalon.framework.configuration.Configuration;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A project: what a <code>project.xml</code> describes, joined with its Jelly context, werkz
 * project, Ant project and werkz sessions.
 * 
 * <pre>
 * &lt;project id=&quot;group/name&quot; extends=&quot;../parent/project.xml&quot; abstract=&quot;false&quot;&gt;
 *   &lt;build&gt;...&lt;/build&gt;
 *   &lt;projectGroups&gt;...&lt;/projectGroups&gt;
 * &lt;/project&gt;
 * </pre>
 */
public class Project implements Configurable {
    private static final Log log = LogFactory.getLog(Project.class);

    public static final String CONFIG_ID = "id";
    public static final String CONFIG_EXTENDS = "extends";
    public static final String CONFIG_ABSTRACT = "abstract";
    public static final String CONFIG_BUILD = "build";
    public static final String CONFIG_PROJECT_GROUPS = "projectGroups";
    public static final String CONFIG_PROJECT_GROUP = "projectGroup";

    private String id;
    private String extendsDescriptor;
    private boolean abstractProject;
    private final boolean emptyProject;
    private final boolean pluginProject;
    private File descriptorFile;
    private AntxJellyContext context;
    private Project parentProject;
    private final ProjectBuild build = new ProjectBuild(this);
    private final ProjectGroups projectGroups = new ProjectGroups(this);
    private Section currentSection;
    private List goalNames = new ArrayList();
    private final Map sessions = new HashMap();
    private final Map pluginContexts = new LinkedHashMap();
    /** Default sections of the plugins loaded into this project, merged into new sections too. */
    private final List pluginDefaults = new ArrayList();
    private boolean initialized;

    /**
     * Creates a project read from a descriptor (also the default project).
     */
    public Project() {
        this(false, false);
    }

    /**
     * Creates a project.
     * 
     * @param emptyProject the project has no descriptor file
     * @param pluginProject the project is the descriptor of a plugin
     */
    public Project(boolean emptyProject, boolean pluginProject) {
        this.emptyProject = emptyProject;
        this.pluginProject = pluginProject;
    }

    // ------------------------------------------------------------ descriptor

    public String getId() {
        return id;
    }

    /**
     * Returns the key that identifies the project in a session: its id.
     */
    public Object getUniqueKey() {
        return id;
    }

    /**
     * Returns the descriptor path of the parent project, <code>null</code> if none.
     */
    public String getExtends() {
        return extendsDescriptor;
    }

    public boolean isAbstract() {
        return abstractProject;
    }

    public boolean isEmptyProject() {
        return emptyProject;
    }

    public boolean isPluginProject() {
        return pluginProject;
    }

    public File getDescriptorFile() {
        return descriptorFile;
    }

    public void setDescriptorFile(File descriptorFile) {
        this.descriptorFile = descriptorFile;
    }

    public AntxJellyContext getContext() {
        return context;
    }

    public void setContext(AntxJellyContext context) {
        this.context = context;
    }

    public Project getParentProject() {
        return parentProject;
    }

    public void setParentProject(Project parentProject) {
        this.parentProject = parentProject;
    }

    public Build getBuild() {
        return build;
    }

    /**
     * Returns the project groups by name.
     */
    public ProjectGroups getProjectGroups() {
        return projectGroups;
    }

    /**
     * Returns the group of this project: the group without a name, else the first group,
     * <code>null</code> if the project (with its parents) has no group.
     */
    public ProjectGroup getProjectGroup() {
        return projectGroups.getDefaultProjectGroup();
    }

    /**
     * Configures the project from its <code>&lt;project&gt;</code> element.
     */
    public void configure(Configuration config) throws NodeConfigurationException {
        id = config.getAttribute(CONFIG_ID, null);

        if (StringUtil.isEmpty(id) && descriptorFile != null) {
            try {
                id = descriptorFile.toURI().toURL().toString();
            } catch (MalformedURLException e) {
                throw new NodeConfigurationException(e);
            }
        }

        extendsDescriptor = config.getAttribute(CONFIG_EXTENDS, null);
        abstractProject = "true".equalsIgnoreCase(config.getAttribute(CONFIG_ABSTRACT, "false")
                .trim());

        Configuration[] configs = config.getChildren();

        for (int i = 0; i < configs.length; i++) {
            String name = configs[i].getName();

            if (CONFIG_BUILD.equals(name)) {
                build.configure(configs[i]);
            } else if (CONFIG_PROJECT_GROUPS.equals(name)) {
                projectGroups.configure(configs[i]);
            } else {
                log.debug("Ignoring element " + name + " at " + configs[i].getLocation());
            }
        }

        try {
            build.mergeSections();
        } catch (MergeFailedException e) {
            throw new NodeConfigurationException(e);
        }
    }

    /**
     * Merges the parent project into this one: its build sections and project groups.
     */
    public void merge(Project parent) throws MergeFailedException {
        if (parent == null || parent == this) {
            return;
        }

        build.mergeBuild(parent.getBuild());
        build.mergeNodes(projectGroups, parent.projectGroups);
        currentSection = null;
    }

    /**
     * Takes the default-section nodes of a plugin's project as defaults of every section of this
     * project, present and future: nodes of names a section lacks are copied in. The plugin's
     * dependencies stay its own (they are its class path).
     */
    public void mergePluginDefault(Project pluginProject) throws AntxException {
        Section pluginSection = pluginProject.getBuild().getDefaultSection();

        if (pluginSection == null || pluginDefaults.contains(pluginSection)) {
            return;
        }

        pluginDefaults.add(pluginSection);

        for (Iterator i = build.getList().iterator(); i.hasNext();) {
            ((Section) i.next()).addDefaults(pluginSection, BuildDependencies.class);
        }
    }

    /**
     * Keeps the context a plugin's script runs in for this project.
     */
    public void addPluginContext(Object pluginKey, AntxJellyContext pluginContext) {
        pluginContexts.put(pluginKey, pluginContext);
    }

    // ------------------------------------------------------------ joining up

    /**
     * Joins the project up: a werkz project in its context (read by the werkz tags), its Ant
     * project, and the goals <code>build:start</code> and <code>build:end</code> of
     * <code>antx_default_project.jelly</code>.
     */
    public void initialize() throws AntxException {
        if (initialized) {
            return;
        }

        context.setVariable(AntxConstant.CTX_WERKZ_PROJECT, new WerkzProject());

        AntProjectBuilder.build(this);

        URL script = getClass().getClassLoader().getResource(AntxConstant.ANTX_DEFAULT_SCRIPT_FILE);

        try {
            JellyUtil.runScript(script.openStream(), script, context, context.getXMLOutput());
        } catch (Exception e) {
            throw new AntxException(e);
        }

        initialized = true;
    }

    /**
     * Runs the project's own <code>project.jelly</code>, beside its descriptor.
     */
    public void loadScript() throws AntxException {
        if (descriptorFile == null) {
            return;
        }

        File script = new File(descriptorFile.getAbsoluteFile().getParentFile(),
                               AntxConstant.PROJECT_SCRIPT_FILE);

        context.getAntxSession().loadProjectScript(script, this);
    }

    // ------------------------------------------------------------ goals and sessions

    public List getGoalNames() {
        return Collections.unmodifiableList(goalNames);
    }

    public void setGoalNames(List goalNames) {
        this.goalNames = goalNames == null ? new ArrayList() : new ArrayList(goalNames);
    }

    /**
     * Sets the goals from a string of names separated by commas or white space.
     */
    public void setGoalNames(String goalNames) {
        if (goalNames == null) {
            setGoalNames((List) null);
        } else {
            setGoalNames(Arrays.asList(StringUtil.split(goalNames)));
        }
    }

    /**
     * Returns the werkz session of the current section.
     */
    public AntxJellySession getOrCreateSession() {
        Section section = getCurrentSection();
        return getOrCreateSession(section.getProfileName(), section.getSectionName());
    }

    /**
     * Returns the werkz session of a section, one per section: a goal attained in one section is
     * attained again in another.
     */
    public AntxJellySession getOrCreateSession(String profileName, String sectionName) {
        Object key = Section.getKey(profileName, sectionName);
        AntxJellySession session = (AntxJellySession) sessions.get(key);

        if (session == null) {
            session = new AntxJellySession(this, context.getXMLOutput());
            sessions.put(key, session);
        }

        return session;
    }

    /**
     * Drops the sessions, so that every goal is attained again.
     */
    public void clearSessions() {
        sessions.clear();
    }

    // ------------------------------------------------------------ sections

    /**
     * Returns the current section: at first the one of the variables <code>antx.profile</code>
     * and <code>antx.section</code> (<code>-p</code>, <code>-s</code>).
     */
    public Section getCurrentSection() {
        if (currentSection == null) {
            // Looked up without the section fallback of the context, which would call back here.
            String profileName = getContextName(AntxConstant.CTX_PROFILE_NAME);
            String sectionName = getContextName(AntxConstant.CTX_SECTION_NAME);

            try {
                setCurrentSection(getOrCreateSection(profileName, sectionName));
            } catch (MergeFailedException e) {
                throw new AntxRuntimeException(e);
            }
        }

        return currentSection;
    }

    private String getContextName(String name) {
        Object value = context == null ? null : context.findVariableNoSection(name);
        return value == null ? null : value.toString();
    }

    /**
     * Makes the section current; <code>antx.profile</code> and <code>antx.section</code> of the
     * project's context follow it, so scripts and queries see the current names.
     */
    public void setCurrentSection(Section section) {
        currentSection = section;

        if (section != null && context != null) {
            context.setVariable(AntxConstant.CTX_PROFILE_NAME, section.getProfileName());
            context.setVariable(AntxConstant.CTX_SECTION_NAME, section.getSectionName());
        }
    }

    /**
     * Makes the section of the profile and section names current, creating it by merging as
     * {@link Build#getOrCreateSection} does.
     */
    public void setCurrentSection(String profileName, String sectionName)
                                                                        throws MergeFailedException {
        setCurrentSection(getOrCreateSection(profileName, sectionName));
    }

    private Section getOrCreateSection(String profileName, String sectionName)
                                                                              throws MergeFailedException {
        boolean exists = build.getSection(profileName, sectionName) != null;
        Section section = build.getOrCreateSection(profileName, sectionName);

        if (!exists) {
            for (Iterator i = pluginDefaults.iterator(); i.hasNext();) {
                section.addDefaults((Section) i.next(), BuildDependencies.class);
            }
        }

        return section;
    }

    /**
     * Returns whether the library URI is one of the given project's libraries: its path is the
     * project id or lies below it (<code>a/b</code> and <code>a/b/lib</code> for project
     * <code>a/b</code>).
     */
    public static boolean isProjectURI(String projectId, LibraryURI uri) {
        if (projectId == null || uri == null || uri.getPath() == null) {
            return false;
        }

        String path = uri.getPath();
        return path.equals(projectId) || path.startsWith(projectId + "/");
    }

    public String toString() {
        return "Project[" + id + "]";
    }

    // ------------------------------------------------------------ nodes

    /**
     * The build of a project, opening to the project what Build keeps for its subclasses.
     */
    private static class ProjectBuild extends Build {
        ProjectBuild(Project project) {
            super(project);
        }

        void mergeSections() throws MergeFailedException {
            internalMergeSections();
        }

        void mergeBuild(Build parentBuild) throws MergeFailedException {
            merge(parentBuild);
        }

        void mergeNodes(Node node, Node parentNode) throws MergeFailedException {
            merge(node, parentNode);
        }
    }

    /**
     * The <code>&lt;projectGroups&gt;</code> of a project: its groups by name.
     */
    public static class ProjectGroups extends MapNode {
        public ProjectGroups() {
        }

        public ProjectGroups(Project project) {
            super(project);
        }

        /**
         * Returns the group of the given name, <code>null</code> if none or if the name is
         * <code>null</code>.
         */
        public ProjectGroup getProjectGroup(String name) {
            return name == null ? null : (ProjectGroup) getNode(name);
        }

        /**
         * Returns the group without a name, else the first group.
         */
        public ProjectGroup getDefaultProjectGroup() {
            ProjectGroup group = (ProjectGroup) getNode("");

            if (group == null && !isEmpty()) {
                group = (ProjectGroup) getList().get(0);
            }

            return group;
        }

        public void configure(Configuration config) throws NodeConfigurationException {
            Configuration[] configs = config.getChildren();

            for (int i = 0; i < configs.length; i++) {
                if (!CONFIG_PROJECT_GROUP.equals(configs[i].getName())) {
                    throw new NodeConfigurationException("Unknown element " + configs[i].getName()
                                                         + " at " + configs[i].getLocation());
                }

                ProjectGroup group = new ProjectGroup(getProject());
                group.configure(configs[i]);

                if (getNode(group.getName()) != null) {
                    throw new NodeConfigurationException("Project group \"" + group.getName()
                                                         + "\" already exists at "
                                                         + configs[i].getLocation());
                }

                addNode(group.getName(), group);
            }
        }
    }
}
