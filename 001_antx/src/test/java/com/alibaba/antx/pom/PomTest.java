/*
 * Writes several project directories once for the whole class, then runs antx on them through
 * AntxRun. The tests check both the echoed output and the Project objects that each run leaves in
 * its AntxSession. "sections" holds properties for every mix of the dev profile and the main
 * section. "child" extends the abstract "parent", which supplies dependencies, filesets, a libset,
 * a dev profile and project groups. The cycle and orphan projects point at parents that loop or do
 * not exist. All tests share these files and the one home made in projects, and none of them
 * writes the files again.
 */
package com.alibaba.antx.pom;

import static com.alibaba.antx.AntxRun.TMP;
import static com.alibaba.antx.AntxRun.run;
import static com.alibaba.antx.AntxRun.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.antx.AntxRun;
import com.alibaba.antx.pom.build.BuildDependency;
import com.alibaba.antx.pom.build.BuildFileSet;
import com.alibaba.antx.pom.build.BuildFileSets;
import com.alibaba.antx.pom.build.BuildLibSet;
import com.alibaba.antx.pom.build.BuildLibSetRef;
import com.alibaba.antx.pom.build.Section;
import com.alibaba.antx.pom.project.Project;
import com.alibaba.antx.pom.project.ProjectGroup;
import com.alibaba.antx.repository.module.LibraryURI;
import com.alibaba.antx.repository.query.LibraryQuery;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What project.xml does, each through AntxUtil/AntxSession as antx joins them.
 */
public class PomTest {
    @BeforeClass
    public static void projects() throws Exception {
        AntxRun.newHome();
        write(new File(TMP, "sections/project.xml"), "<project id='t/sections'><build>"
                + "<property name='name' value='default'/>"
                + "<profile name='dev'><property name='name' value='dev'/><property name='pick' value='dev'/>"
                + "<section name='main'><property name='name' value='dev-main'/></section></profile>"
                + "<section name='main'><property name='name' value='main'/><property name='pick' value='main'/>"
                + "</section>"
                + "<property name='self' value='${self}'/></build></project>");
        write(new File(TMP, "sections/project.jelly"), "<project default='hello' xmlns:antx='jelly:antx'>"
                + "<goal name='hello'><echo>name=${name}</echo>"
                + "<antx:profile name='dev'><echo>in dev=${name}</echo></antx:profile>"
                + "<antx:section name='main'><echo>in main=${name}</echo></antx:section>"
                + "<echo>after=${name} self=[${self}]</echo><echo>pick=${pick}</echo></goal></project>");

        // from.parent is a location built from ${name}, so the file it names depends on whose name
        // is in scope when it is read. The parent's unnamed project group is later merged with the
        // child's unnamed group, while "other" exists only here.
        write(new File(TMP, "parent/project.xml"), "<project id='t/parent' abstract='true'><build>"
                + "<property name='name' value='parent'/>"
                + "<property name='from.parent' location='${name}.txt'/>"
                + "<dependencies><include uri='x/a'/><include uri='x/b'/><include uri='x/c'/></dependencies>"
                + "<fileset name='src' dir='src' prefix='p/'><include name='**/*.java'/>"
                + "<exclude name='**/Test*'/></fileset>"
                + "<fileset name='priv' dir='priv' inheritable='false'/>"
                + "<libset name='libs'><include uri='x/a' version='1.0'/><include uri='x/e'/>"
                + "<include version='3'>x/f</include></libset>"
                + "<profile name='dev'><dependencies><include uri='x/dev'/></dependencies></profile>"
                + "</build><projectGroups>"
                + "<projectGroup name='other'><projectItem uri='y/a' dir='ya'/></projectGroup>"
                + "<projectGroup><projectItem uri='x/a' dir='a' version='1.0'/>"
                + "<projectItem uri='x/b' dir='b' version='2.0' external='true'/></projectGroup>"
                + "</projectGroups></project>");
        // extends is resolved from the child's own directory, which reaches parent/project.xml as
        // a sibling. The filesets entry names src, priv (not inheritable), gone (defined nowhere)
        // and the libs libset, so the filesets test sees how each kind is kept.
        write(new File(TMP, "child/project.xml"), "<project id='t/child' extends='../parent/project.xml'>"
                + "<build><property name='name' value='child'/>"
                + "<dependencies><exclude uri='x/b'/><include uri='x/d' scope='test'/></dependencies>"
                + "<filesets name='all'><include fileset='src'/><include fileset='priv'/>"
                + "<include fileset='gone'/><include libset='libs' prefix='lib/'/></filesets>"
                + "</build><projectGroups><projectGroup><projectItem uri='x/a/sub' dir='${basedir}/sub'/>"
                + "</projectGroup></projectGroups></project>");
        write(new File(TMP, "child/project.jelly"), "<project default='hello'><goal name='hello'>"
                + "<echo>name=${name} file=${from.parent}</echo></goal></project>");
        write(new File(TMP, "cycle1/project.xml"), "<project id='t/c1' extends='../cycle2/project.xml'/>");
        write(new File(TMP, "cycle2/project.xml"), "<project id='t/c2' extends='../cycle1/project.xml'/>");
        write(new File(TMP, "orphan/project.xml"), "<project id='t/o' extends='../none/project.xml'/>");
    }

    @Test
    public void propertiesBySection() throws Exception {
        String out = run(new File(TMP, "sections")).out;

        // In the default section, antx:profile and antx:section change scope only for their own
        // bodies: name reads dev and main inside them and default again after them; self=[] shows
        // the self-reference reading as empty.
        assertTrue(out, out.contains("hello:\n     [echo] name=default\n     [echo] in dev=dev\n"
                                     + "     [echo] in main=main\n     [echo] after=default self=[]"));
        assertTrue(out, out.contains("build:start:\n     [echo] project t/sections"));
        assertTrue(out, out.contains("build:end:\n     [echo] BUILD SUCCESSFUL"));

        out = run(new File(TMP, "sections"), "-p", "dev", "hello").out;
        // With -p dev the header shows [dev, *]. Inside antx:section main the profile stays dev,
        // so name is dev-main, and after the block name is dev again.
        assertTrue(out, out.contains("hello [dev, *]:\n     [echo] name=dev\n     [echo] in dev=dev\n"
                                     + "     [echo] in main=dev-main\n     [echo] after=dev"));

        out = run(new File(TMP, "sections"), "-s", "main", "hello").out;
        // With -s main, antx:profile dev keeps the main section, so the block sees dev-main.
        assertTrue(out, out.contains("hello [*, main]:\n     [echo] name=main\n"
                                     + "     [echo] in dev=dev-main\n"));

        out = run(new File(TMP, "sections"), "-p", "dev", "-s", "main", "hello").out;
        // Both flags select the (dev, main) section, whose own name is dev-main.
        assertTrue(out, out.contains("hello [dev, main]:\n     [echo] name=dev-main\n"));
        // (dev, default) before (default, main), as for the sections given to a child
        assertTrue(out, out.contains("pick=dev\n"));
    }

    @Test
    public void inheritance() throws Exception {
        String out = run(new File(TMP, "child")).out;
        // from.parent is resolved in the child: ${name} gives child, and the path lies in the
        // child's canonical directory.
        File childDir = new File(TMP, "child").getCanonicalFile();

        // own nodes win; the parent's values are evaluated in the child's context
        assertTrue(out, out.contains("name=child file=" + new File(childDir, "child.txt")));

        // A loop of extends and a missing parent both stop the run with exit code 20 and a FAILED
        // line.
        assertFails("cycle1", "Cyclic extension detected: ");
        assertFails("orphan", "Parent project ../none/project.xml does not exist");
    }

    private static void assertFails(String dir, String message) throws Exception {
        AntxRun r = run(new File(TMP, dir));

        assertEquals(r.out, 20, r.code);
        // The leading newline requires FAILED to start a line.
        assertTrue(r.out, r.out.contains("\nFAILED: " + message));
    }

    @Test
    public void dependencies() throws Exception {
        // -p dev selects the dev profile, so the parent's dev dependency is included.
        Project child = run(new File(TMP, "child"), "-p", "dev").runtime.getAntxSession().getCurrentProject();
        List deps = new LibraryQuery(child).getDependencies();

        // parent's first, child's exclude drops x/b, the profile's come after the default ones
        assertEquals("[include=x/a, include=x/c, include=x/dev, include=x/d]", deps.toString());
        // Traced: the parent gives x/a, x/b, x/c and, for dev, x/dev; the child excludes x/b and
        // adds x/d, so x/d, the child's own include, still follows the parent's profile entry. The
        // scope attribute stays on the dependency as a plain property.
        assertEquals("test", ((BuildDependency) deps.get(3)).get("scope"));
        assertTrue(Project.isProjectURI("x/a", ((BuildDependency) deps.get(0)).getURI()));

        Project parent = child.getParentProject();
        // The child's exclude changes only the child's list; the parent still holds x/b.
        assertEquals("[include=x/a, include=x/b, include=x/c, include=x/dev]", new LibraryQuery(parent)
                .getDependencies().toString());
    }

    @Test
    public void filesets() throws Exception {
        Project child = run(new File(TMP, "child")).runtime.getAntxSession().getCurrentProject();
        Section section = child.getCurrentSection();
        BuildFileSet src = (BuildFileSet) section.get("src");
        File childDir = new File(TMP, "child");

        // src comes from the parent, yet its dir resolves against the child's directory.
        assertEquals(new File(childDir, "src").getAbsolutePath(), src.getDir().getAbsolutePath());
        assertEquals("**/*.java", src.getIncludes());
        assertEquals("**/Test*", src.getExcludes());
        assertEquals("p/", src.getPrefix());
        // not inheritable: stays in the parent
        assertNull(section.get("priv"));
        // priv is missing from the child's section but present in the parent's.
        assertTrue(child.getParentProject().getCurrentSection().get("priv") instanceof BuildFileSet);

        BuildFileSets all = (BuildFileSets) section.get("all");
        List fileSets = all.getFileSets();
        // Of the four names, only src yields a fileset, and it is the same object as the
        // section's. priv is absent in the child, gone exists nowhere, and libs is a libset, which
        // is kept only in getFileSetNames.
        assertEquals(1, fileSets.size());
        assertTrue(fileSets.get(0) == src);
        // all prints as the directory of its one fileset.
        assertEquals(src.getDir().getAbsolutePath(), all.toString());
        // Each include is written as a URI with its version attribute turned into a query; x/f
        // takes its URI from the element's text.
        assertEquals("x/a?version=1.0, x/e, x/f?version=3", ((BuildLibSet) section.get("libs")).getIncludes());
        // Index 3 holds the libset reference, in the order written, together with its prefix.
        assertEquals("libs", ((BuildLibSetRef) all.getFileSetNames().get(3)).getLibsetName());
        assertEquals("lib/", ((BuildLibSetRef) all.getFileSetNames().get(3)).getPrefix());
    }

    @Test
    public void projectGroups() throws Exception {
        Project child = run(new File(TMP, "child")).runtime.getAntxSession().getCurrentProject();
        ProjectGroup group = child.getProjectGroup();
        File tmp = TMP.getCanonicalFile();

        // the group without a name, merged with the parent's one of that name
        assertEquals("", group.getName());
        // There are three items: x/a and x/b from the parent, and x/a/sub from the child.
        assertEquals(3, group.getProjectItemList().size());
        assertEquals("2.0", group.getProjectItem("x/b").getVersion());
        // dir as written: a relative one is the working directory's, ${basedir} the child's
        assertEquals("a", group.getProjectItem("x/a/lib").getDir());
        // x/a/lib above is matched by the item x/a, the project it lies under, while x/a/sub/lib
        // matches the deeper item x/a/sub; ${basedir} expands to the child's canonical directory.
        assertEquals(new File(tmp, "child/sub").getPath(), group.getProjectItem(
                new LibraryURI("x/a/sub/lib")).getDir());
        // x/ab does not lie under x/a, so no item matches it.
        assertNull(group.getProjectItem("x/ab"));
        assertEquals("y/a", child.getProjectGroups().getProjectGroup("other").getProjectItem("y/a")
                .get("uri"));
        // The unnamed group is named "", but a lookup with null finds nothing.
        assertNull(child.getProjectGroups().getProjectGroup(null));

        List external = new ArrayList();
        for (Iterator i = child.getCurrentSection().getDependencies().getDependencyList().iterator(); i
                .hasNext();) {
            BuildDependency dep = (BuildDependency) i.next();
            external.add(dep.getURI().getPath() + "=" + dep.isExternal());
        }
        // x/b was excluded. x/a is a group item without the external attribute and reads false,
        // while x/c and x/d, matched by no item, read true. This run has no -p dev, so x/dev is
        // absent.
        assertEquals("[x/a=false, x/c=true, x/d=true]", external.toString());
        assertFalse(child.isAbstract());
        // Only the parent sets abstract.
        assertTrue(child.getParentProject().isAbstract());
    }
}
