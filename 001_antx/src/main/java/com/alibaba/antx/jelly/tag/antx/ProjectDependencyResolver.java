/*
 * Orders projects so each comes after the projects it depends on, using werkz goals, and prints
 * the dependency tree to the output. The constructor indexes projects by id and records which ids
 * to build. getSortedDependencies builds the goal graph once. In it, each project gets a
 * ProjectGoal whose action appends it to sortedGoals, and DO_IT_ALL gets the selected projects as
 * precursors. Each project is also linked to the projects its dependency URIs match. Attaining
 * DO_IT_ALL runs precursors before a goal's own action, so sortedGoals fills in dependency order.
 * Abstract projects are then left out of the returned list.
 */
package com.alibaba.antx.jelly.tag.antx;

import com.alibaba.antx.AntxException;
import com.alibaba.antx.pom.build.BuildDependencies;
import com.alibaba.antx.pom.build.BuildDependency;
import com.alibaba.antx.pom.project.Project;
import com.alibaba.antx.repository.module.LibraryURI;
import com.alibaba.toolkit.util.collection.ArrayHashMap;
import com.alibaba.toolkit.util.collection.ArrayHashSet;
import com.alibaba.toolkit.util.collection.ListMap;
import com.werken.werkz.Action;
import com.werken.werkz.Goal;
import com.werken.werkz.Session;
import com.werken.werkz.WerkzProject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.jelly.XMLOutput;
import org.xml.sax.SAXException;

public class ProjectDependencyResolver {
    /**
     * Projects keyed by id; a later project with an id already present replaces the earlier one.
     */
    private ListMap projects = new ArrayHashMap();

    /**
     * Ids chosen as roots of the build; when empty, every project becomes a root.
     */
    private Set projectsToBuild = new ArrayHashSet();

    /**
     * Filled by ListAddAction as goals are attained, so its order is the build order.
     */
    private final List sortedGoals = new ArrayList();

    /**
     * Null until buildGraph succeeds; a non-null value also means the graph is already built.
     */
    private Goal doItAll = null;

    private WerkzProject wproject = null;

    private XMLOutput output;

    /**
     * A null projectsToBuild array leaves the set empty, which selects every project.
     */
    public ProjectDependencyResolver(List projects, String[] projectsToBuild, XMLOutput output) {
        this.output = output;

        if (projectsToBuild != null) {
            for (int i = 0; i < projectsToBuild.length; i++) {
                this.projectsToBuild.add(projectsToBuild[i]);
            }
        }

        for (Iterator i = projects.iterator(); i.hasNext();) {
            Project project = (Project) i.next();
            this.projects.put(project.getId(), project);
        }
    }

    /**
     * Later calls reuse the graph built by the first call. Any exception, whether from building,
     * printing or attaining, is wrapped in an AntxException.
     */
    public List getSortedDependencies() throws AntxException {
        try {
            buildGraph();
            dumpDependencies();

            // Cleared so that a repeated call does not append a second copy of the order.
            sortedGoals.clear();

            Session session = new Session();

            // A fresh Session is used on each call, so goals attained by an earlier call are
            // attained again.
            doItAll.attain(session);

            return getProjects(sortedGoals);
        } catch (Exception e) {
            throw new AntxException(e);
        }
    }

    /**
     * Builds a display tree from the goal graph, prunes repeated projects, and prints the tree; a
     * SAXException while writing stops the printing silently.
     */
    private void dumpDependencies() {
        Entry root = new Entry(null, null);

        for (Iterator i = doItAll.getPrecursors().iterator(); i.hasNext();) {
            ProjectGoal project = (ProjectGoal) i.next();
            // The root Entry has no project; its children are the projects selected for building,
            // keyed by id.
            root.dependencies.put(project.getProject().getId(), new Entry(project, root));
        }

        for (Iterator i = root.dependencies.values().iterator(); i.hasNext();) {
            Entry subentry = (Entry) i.next();
            sort(subentry);
        }

        // Runs after every branch has been expanded, because an entry can be marked duplicated by
        // a branch visited later.
        clean(root);

        Set dumped = new HashSet();

        try {
            output.write("\u256d\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\n");
            output.write("\u2502Project Dependencies\n");
            output.write("\u2514\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\n");

            for (Iterator i = root.dependencies.values().iterator(); i.hasNext();) {
                Entry entry = (Entry) i.next();

                // Only top-level entries are checked for a missing or abstract project here.
                if (entry.project == null ||
                    entry.project.getProject() == null ||
                    entry.project.getProject().isAbstract()) {
                    continue;
                }

                dump(dumped, entry, "", i.hasNext());
            }

            output.write("\n");
        } catch (SAXException e) {
            // ignore
        }
    }

    /**
     * Expands the precursors of an entry recursively. Whenever a dependency's id is already a
     * direct child of an ancestor, that shallower copy is marked duplicated. Example: the roots
     * are A and B, and A depends on B. Expanding A adds B under A, finds B among the root's
     * children and marks that root-level B. clean then removes it, so B shows only under A.
     */
    private void sort(Entry entry) {
        ProjectGoal project = entry.project;

        for (Iterator i = project.getPrecursors().iterator(); i.hasNext();) {
            ProjectGoal dep = (ProjectGoal) i.next();

            Entry depEntry = new Entry(dep, entry);

            // Children sit in a TreeMap, so they are listed in id order.
            entry.dependencies.put(dep.getProject().getId(), depEntry);

            // The walk starts at the entry's parent, so the child just added is never marked.
            Entry parent = entry.parent;

            while (parent != null) {
                Entry duplicated = (Entry) parent.dependencies.get(dep.getProject().getId());

                if (duplicated != null) {
                    duplicated.duplicated = true;
                }

                parent = parent.parent;
            }

            sort(depEntry);
        }
    }

    /**
     * Removes entries marked duplicated together with their subtrees, and recurses only into the
     * ones kept.
     */
    private void clean(Entry entry) {
        for (Iterator i = entry.dependencies.values().iterator(); i.hasNext();) {
            Entry subentry = (Entry) i.next();

            if (subentry.duplicated) {
                i.remove();
            } else {
                clean(subentry);
            }
        }
    }

    /**
     * Prints an entry and its subtree. Each project id is expanded only at its first appearance,
     * and ids recorded in dumped are later printed as a single line. When the entry has a
     * following sibling, the child prefix continues a vertical connector; otherwise it is padded
     * with spaces.
     */
    private void dump(Set dumped, Entry entry, String prefix, boolean hasNext) {
        dumped.add(entry.project.getProject().getId());

        try {
            if (hasNext) {
                output.write(prefix + " \u251c\u2500 " + entry.project.getProject().getId() + "\n");
            } else {
                output.write(prefix + " \u2514\u2500 " + entry.project.getProject().getId() + "\n");
            }

            for (Iterator i = entry.dependencies.values().iterator(); i.hasNext();) {
                Entry subentry = (Entry) i.next();

                // First appearance: the child is printed with its own subtree, and whether it has
                // a following sibling decides its connector.
                if (!dumped.contains(subentry.project.getProject().getId())) {
                    if (hasNext) {
                        dump(dumped, subentry, prefix + " \u2502   ", i.hasNext());
                    } else {
                        dump(dumped, subentry, prefix + "      ", i.hasNext());
                    }
                } else {
                    // Repeated project: printed as one line, with " (...more)" added when it has
                    // children that are not shown again here.
                    StringBuffer sb = new StringBuffer(prefix);

                    if (hasNext) {
                        sb.append(" \u2502    ");
                    } else {
                        sb.append("       ");
                    }

                    if (i.hasNext()) {
                        sb.append("\u251c\u2500 ");
                    } else {
                        sb.append("\u2514\u2500 ");
                    }

                    sb.append(subentry.project.getProject().getId());

                    if (subentry.dependencies.size() > 0) {
                        sb.append(" (...more)");
                    }

                    sb.append("\n");

                    output.write(sb.toString());
                }
            }

            // A connector-only line separates this entry from the sibling that follows it.
            if (hasNext) {
                output.write(prefix + " \u2502\n");
            }
        } catch (SAXException e) {
            // ignore
        }
    }

    /**
     * Keeps the attained order and drops abstract projects.
     */
    private List getProjects(List goals) {
        List result = new ArrayList();

        for (Iterator i = goals.iterator(); i.hasNext();) {
            ProjectGoal projectGoal = (ProjectGoal) i.next();
            Project project = projectGoal.getProject();

            if (!project.isAbstract()) {
                result.add(project);
            }
        }

        return result;
    }

    /**
     * Goals are found by project id in wproject. With create false, an unknown id gives null. A
     * created goal appends itself to sortedGoals when its action runs.
     */
    private ProjectGoal getProjectGoal(Project project, boolean create) {
        ProjectGoal goal = (ProjectGoal) wproject.getGoal(project.getId());

        if (goal == null && create) {
            goal = new ProjectGoal(project);
            goal.setAction(new ListAddAction(goal, sortedGoals));
            wproject.addGoal(goal);
        }

        return goal;
    }

    /**
     * Two passes are needed because the second pass can link any pair of projects only after the
     * first has created a goal for every project. A failure resets the state so the next call
     * rebuilds from nothing.
     */
    private void buildGraph() throws Exception {
        if (doItAll != null) {
            return;
        }

        try {
            wproject = new WerkzProject();

            doItAll = new Goal("DO_IT_ALL");
            doItAll.setAction(new DummyAction());

            // Every project gets a goal, but only selected projects, or all when none were named,
            // become precursors of DO_IT_ALL.
            for (Iterator i = projects.values().iterator(); i.hasNext();) {
                Project project = (Project) i.next();
                Goal projectGoal = getProjectGoal(project, true);

                if (projectsToBuild == null || projectsToBuild.size() == 0) {
                    doItAll.addPrecursor(projectGoal);
                    continue;
                }

                if (projectsToBuild.contains(project.getId())) {
                    doItAll.addPrecursor(projectGoal);
                }
            }

            // Each dependency URI is compared with every project id through Project.isProjectURI,
            // so one dependency may link to several projects.
            for (Iterator i = projects.values().iterator(); i.hasNext();) {
                Project project = (Project) i.next();
                Goal projectGoal = getProjectGoal(project, false);

                BuildDependencies deps =
                        project.getCurrentSection().getDependencies();
                // A section without a dependencies block counts as having no dependencies.
                Collection depList = deps == null ? Collections.EMPTY_LIST
                                                  : deps.getDependencyList();

                for (Iterator j = depList.iterator(); j.hasNext();) {
                    BuildDependency dep = (BuildDependency) j.next();

                    LibraryURI libraryURI = dep.getURI();

                    for (Iterator k = projects.keySet().iterator(); k.hasNext();) {
                        String projectId = (String) k.next();

                        if (Project.isProjectURI(projectId, libraryURI)) {
                            Goal depGoal = getProjectGoal((Project) projects.get(projectId), false);

                            // Skips self-links and abstract or missing targets. The isInstance
                            // test also rejects a null goal.
                            if (depGoal==projectGoal
                                    || !ProjectGoal.class.isInstance(depGoal)
                                    || ((ProjectGoal)depGoal).getProject()==null
                                    || ((ProjectGoal)depGoal).getProject().isAbstract()
                                    ) {
                                continue;
                            }

                            projectGoal.addPrecursor(depGoal);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Clearing doItAll makes the next buildGraph call start over instead of returning
            // early.
            doItAll = null;
            wproject = new WerkzProject();
            throw e;
        }
    }

    /**
     * Goal named by the project id, which lets getProjectGoal find it in wproject by that id.
     */
    private class ProjectGoal extends Goal {
        private Project project;

        public ProjectGoal(Project project) {
            super(project.getId());
            this.project = project;
        }

        public Project getProject() {
            return project;
        }
    }

    /**
     * Does nothing, so DO_IT_ALL only pulls in its precursors and never appears in sortedGoals.
     */
    private class DummyAction implements Action {
        public boolean requiresAction() {
            return false;
        }

        public void performAction()
                throws Exception {
        }

        public void performAction(Session session) throws Exception {
            performAction();
        }
    }

    /**
     * Appends its goal to the shared list every time it is performed.
     */
    private class ListAddAction implements Action {
        private List list;

        private Goal goal;

        public ListAddAction(Goal goal, List list) {
            this.list = list;
            this.goal = goal;
        }

        public boolean requiresAction() {
            return true;
        }

        public void performAction()
                throws Exception {
            list.add(goal);
        }

        public void performAction(Session session) throws Exception {
            performAction();
        }
    }

    /**
     * Node of the printed tree; the root has a null project and no parent.
     */
    private class Entry {
        private ProjectGoal project;

        private Entry parent;

        private Map dependencies = new TreeMap();

        /**
         * Set by sort when the same project id is found as a dependency further down under this
         * entry's parent; clean then removes this entry.
         */
        private boolean duplicated;

        public Entry(ProjectGoal project, Entry parent) {
            this.project = project;
            this.parent = parent;
        }
    }
}
