package com.alibaba.antx.jelly.tag.antx;

import com.alibaba.antx.AntxException;
import com.alibaba.antx.AntxSession;
import com.alibaba.antx.jelly.AntxJellyContext;
import com.alibaba.antx.pom.MergeFailedException;
import com.alibaba.antx.pom.build.Section;
import com.alibaba.antx.pom.project.Project;
import com.alibaba.antx.pom.project.ProjectGroup;
import com.alibaba.antx.pom.project.ProjectItem;
import com.alibaba.antx.util.FileUtil;
import com.alibaba.antx.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.jelly.JellyTagException;
import org.apache.commons.jelly.XMLOutput;
import org.xml.sax.SAXException;

/**
 * Project reactor tag.
 */
public class ReactorTag extends AntxTag {
    private File dir;
    private String[] includes;
    private String[] excludes;
    /**
     * Filled by loadProjects, then replaced in doTag by the filtered or dependency-sorted list.
     */
    private List projects = new ArrayList();
    private String[] projectsToBuild;
    private boolean nodeps;
    private boolean listOnly;
    private String groupName;

    /**
     * Obtain the directory to reacts on.
     *
     * @return the directory procedures with
     */
    public String getDir() {
        return dir.getAbsolutePath();
    }

    /**
     * Set the root directory to reacts on.
     *
     * @param str the root
     */
    public void setDir(String str) {
        dir = FileUtil.getFile(getAntxContext().getBasedir(), str);
    }

    /**
     * Set the includes pattern (such as <code>**&#47;project.xml</code>) to search for projects.
     *
     * @param str the includes pattern
     */
    public void setIncludes(String str) {
        includes = StringUtil.split(str);
    }

    /**
     * Set the excludes pattern to search for projects.
     *
     * @param str the excludes pattern
     */
    public void setExcludes(String str) {
        excludes = StringUtil.split(str);
    }

    /**
     * Obtain the group name to reacts with. If this property not specified,
     * reactor will find modules with ant includes / excludes patterns. If
     * found, reactor will operate on these modules.
     *
     * @return group name.
     */
    public String getGroup() {
        return groupName;
    }

    /**
     * Configure a group name.
     *
     * @param name group name
     */
    public void setGroup(String name) {
        this.groupName = name;
    }

    /**
     * Set the projects for reactor to proceed. Project names are project id's,
     * case sensitive.
     *
     * @param str separated project names
     */
    public void setProjects(String str) {
        projectsToBuild = StringUtil.split(str);
    }

    /**
     * Whether to build modules specified by <code>projects</code> attribute depends
     * on other modules.
     *
     * @param flag <code>false</code> for always depends on other modules.
     */
    public void setNodeps(boolean flag) {
        nodeps = flag;
    }

    /**
     * Resolve the build order without building anything. Default is <code>false</code>.
     *
     * @param flag whether to list only
     */
    public void setListOnly(boolean flag) {
        listOnly = flag;
    }

    /**
     * Loads the descriptors, then narrows or orders them. Unless listOnly is set, it prints a
     * header for each project and attains its goals. Checked exceptions are rethrown wrapped in
     * JellyTagException.
     */
    public void doTag(XMLOutput output) throws JellyTagException {
        AntxSession antxSession = getAntxContext().getAntxSession();
        AntxJellyContext context = getAntxContext();

        // Load projects' descriptors. If no includes pattern specified,
        // uses default pattern.
        try {
            loadProjects(antxSession, output);
        } catch (AntxException e) {
            throw new JellyTagException(e);
        } catch (SAXException e) {
            throw new JellyTagException(e);
        }

        // If ignore dependencies, filter out projects not to build (with no projects named, all are
        // built in dependency order below):
        if (nodeps && projectsToBuild != null) {
            // Keeps only projects whose id appears in projectsToBuild, in the order of
            // projectsToBuild rather than load order. Ids that match no loaded project are dropped
            // without a message.
            List buildList = new ArrayList(projectsToBuild.length);

            for (int i = 0; i < projectsToBuild.length; i++) {
                String projectId = projectsToBuild[i];

                for (Iterator j = projects.iterator(); j.hasNext();) {
                    Project project = (Project)j.next();

                    if (projectId.equals(project.getId())) {
                        buildList.add(project);
                        // Removing the match stops a repeated id in projectsToBuild from adding
                        // the same project twice. Two loaded projects sharing one id are both
                        // kept.
                        j.remove();
                    }
                }
            }

            projects = buildList;
        }

        // Build dependencies,  resolve build order:
        else {
            // The resolver gets every loaded project plus the requested ids, and its sorted result
            // becomes the build list.
            ProjectDependencyResolver resolver = new ProjectDependencyResolver(projects, projectsToBuild, output);

            try {
                projects = resolver.getSortedDependencies();
            } catch (AntxException e) {
                throw new JellyTagException(e);
            }
        }

        // Display build order and attain related goals:
        if (!listOnly) {
            // Counter for the "Project n of m" header, starting at 1.
            int count = 1;

            for (Iterator i = projects.iterator(); i.hasNext();) {
                Project project = (Project)i.next();

                try {
                    // Box-drawing characters frame each project's id and descriptor path. The
                    // flush makes the header appear before the goal output.
                    output.write("\u256d\u2500\u2500\u2500\u2500\u2500\u2500\u252c\u2500 Project "
                        + count + " of "
                        + projects.size()
                        + " \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2508\u2508\u2508\u2508\n");
                    output.write("\u2502Project ID  \u2502" + project.getId() + "\n");
                    output.write("\u2502\u2508\u2508\u2508\u2508\u2508\u2508\u2502\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\n");
                    output.write("\u2502Descriptor  \u2502" + project.getDescriptorFile() + "\n");
                    output.write("\u2514\u2500\u2500\u2500\u2500\u2500\u2500\u2534\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\n");
                    output.flush();
                } catch (SAXException e) {
                    throw new JellyTagException(e);
                } catch (IOException e) {
                    throw new JellyTagException(e);
                }

                // Make sure using the same current-section for all modules:
                {
                    // Each module runs its goals under the calling project's profile and section,
                    // then gets its own section back, also when attainGoals throws.
                    Section savedSection = project.getCurrentSection();
                    Section currentSection = context.getProject().getCurrentSection();

                    try {
                        project.setCurrentSection(currentSection.getProfileName(), currentSection.getSectionName());
                        attainGoals(project);
                        count++;
                    } catch (MergeFailedException e) {
                        throw new JellyTagException(e);
                    } finally {
                        project.setCurrentSection(savedSection);
                    }
                }
            }
        }
    }

    /**
     * Load project descriptors from the directory or the project group.
     *
     * @param session the Antx session.
     * @param output the output for progress information
     */
    private void loadProjects(AntxSession session, XMLOutput output) throws AntxException, SAXException {
        // An existing group named by groupName supplies the descriptors. Otherwise dir is scanned
        // with the includes and excludes patterns.
        File[] projectFiles;
        Project currentProject = session.getCurrentProject();
        ProjectGroup group = currentProject.getProjectGroups().getProjectGroup(groupName);

        if (group == null) {
            // Marks default include string:
            if (includes == null || includes.length == 0) {
                // With no includes given, every project.xml below dir is matched, at any depth.
                includes = new String[] { "**/project.xml" };
            }

            // Output temporary information:
            output.write("Searching project descriptors from directory: "
                + dir + ", includes=\""
                + StringUtil.join(includes) + "\", excludes=\""
                + StringUtil.join(excludes) + "\"\n");

            // Scans the directory for project descriptors:
            projectFiles = FileUtil.getFilesInDirectory(dir, includes, excludes);
        } else {
            // Output temporary information:
            output.write("Searching project descriptors from project group: "
                + groupName + ", " + group.getProjectItemList().size() + " items\n");

            List projectFileList = new ArrayList();

            for (Iterator i = group.getProjectItemList().iterator(); i.hasNext();) {
                ProjectItem projectItem = (ProjectItem)i.next();
                // Items without a dir, or whose dir has no regular project.xml file, are skipped
                // silently. A relative dir is resolved against the process working directory.
                String projectDir = projectItem.getDir();
                File projectFile = null;

                if (projectDir != null) {
                    projectFile = new File(projectDir, "project.xml");

                    if (projectFile.exists() && projectFile.isFile()) {
                        projectFileList.add(projectFile);
                    }
                }
            }

            projectFiles = (File[])projectFileList.toArray(new File[projectFileList.size()]);
        }

        // For a group this count can be lower than the item count, because items without a
        // descriptor were skipped.
        output.write("Found " + projectFiles.length + " descriptors\n");

        for (int i = 0; i < projectFiles.length; i++) {
            Project project = session.getProject(projectFiles[i], true);
            projects.add(project);
        }
    }
}
