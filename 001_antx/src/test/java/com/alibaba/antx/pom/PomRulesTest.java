/*
 * Builds Project objects straight from XML strings, with no run, to check the rules that sections,
 * profiles, plugin defaults and extends depend on. The tests cover how section keys compare, which
 * configuration errors are raised, how a child merges its ancestors' single nodes and dependency
 * lists, and how project URIs and werkz sessions are keyed. The pom helper links a new project and
 * its AntxJellyContext both ways before configure, and merges the given parent after configure.
 * The value helper selects a section and then reads one node from it. Because value changes the
 * project's current section, a later getCurrentSection call in the same test reads whichever
 * section the last value call selected.
 */
package com.alibaba.antx.pom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.antx.jelly.AntxJellyContext;
import com.alibaba.antx.pom.build.BuildProperty;
import com.alibaba.antx.pom.build.Section;
import com.alibaba.antx.pom.project.Project;
import com.alibaba.antx.repository.module.LibraryURI;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/**
 * The merge and key rules that profiles, sections and extends rest on.
 */
public class PomRulesTest {
    /**
     * A null parent leaves the project unmerged, as for a project with no extends.
     */
    private static Project pom(String xml, Project parent) throws Exception {
        Project project = new Project();
        AntxJellyContext context = new AntxJellyContext();

        project.setContext(context);
        context.setProject(project);
        project.configure(new DefaultConfigurationBuilder().build(new ByteArrayInputStream(xml
                .getBytes("UTF-8"))));

        if (parent != null) {
            project.merge(parent);
        }

        return project;
    }

    private static String value(Project project, String profile, String section, String name)
                                                                                               throws Exception {
        // The section stays selected after this returns; a node that is missing gives null rather
        // than a string.
        project.setCurrentSection(profile, section);
        Object node = project.getCurrentSection().get(name);
        return node == null ? null : node.toString();
    }

    @Test
    public void sectionKeys() throws Exception {
        Project p = pom("<project id='a'><build><property name='x' value='1'/></build></project>", null);

        // Null and empty parts give the same key, but the key records which part is the profile:
        // ("a", "") and ("", "a") differ.
        assertEquals(Section.getKey(null, null), Section.getKey("", ""));
        assertFalse(Section.getKey("a", "").equals(Section.getKey("", "a")));
        // Asking with "" and null returns the default section object itself.
        assertSame(p.getBuild().getDefaultSection(), p.getBuild().getSection("", null));
        assertEquals(p.getBuild().getDefaultSection().getUniqueKey(), Section.getKey(null, null));
        // a section of no profile or section element is made from the defaults, once
        Section dev = p.getBuild().getOrCreateSection("dev", null);
        assertSame(dev, p.getBuild().getOrCreateSection("dev", null));
        assertEquals("1", value(p, "dev", null, "x"));
        // names are also found as identifiers, "x.y" as "x_y"
        p = pom("<project id='a'><build><property name='x.y' value='2'/></build></project>", null);
        assertEquals("2", value(p, null, null, "x_y"));
    }

    @Test
    public void configurationErrors() throws Exception {
        assertFails("<build><profile name='${p}'/></build>", "Profile name \"${p}\" is not a constant");
        assertFails("<build><section name='${s}'/></build>", "Section name \"${s}\" is not a constant");
        assertFails("<build><foo/></build>", "Unknown section node foo");
        assertFails("<build><property name='a' value='1'/><property name='a' value='2'/></build>",
                    "Node \"a\" already exists");
        assertFails("<build><dependencies><add uri='a'/></dependencies></build>",
                    "Unknown dependency elemnet: add");
        assertFails("<projectGroups><projectGroup><projectItem dir='a'/></projectGroup></projectGroups>",
                    "Missing attribute uri");
    }

    private static void assertFails(String body, String message) throws Exception {
        // fail() throws an AssertionError, which this catch does not handle, so a pom that
        // configures without error fails the test.
        try {
            pom("<project id='a'>" + body + "</project>", null);
            fail();
        } catch (NodeConfigurationException e) {
            // The expected text may be in the exception or in its cause, so both messages are
            // joined before the check.
            String text = e.getMessage() + (e.getCause() == null ? "" : e.getCause().getMessage());
            assertTrue(text, text.contains(message));
        }
    }

    @Test
    public void mergeRules() throws Exception {
        // grand's g holds ${a} unevaluated, so what g reads as depends on which project's a is in
        // scope.
        Project grand = pom("<project id='g'><build><property name='a' value='g'/>"
                            + "<property name='g' value='${a}'/>"
                            + "<dependencies><include uri='g/1'/><include uri='g/2'/></dependencies>"
                            + "<profile name='rel'><property name='r' value='g-rel'/></profile>"
                            + "</build></project>", null);
        Project parent = pom("<project id='p'><build><property name='a' value='p'/>"
                             + "<dependencies><exclude uri='g/1'/><include uri='p/1'/></dependencies>"
                             + "<fileset name='f' dir='d' inheritable='false'/>"
                             + "</build></project>", grand);
        Project child = pom("<project id='c'><build><property name='a' value='c'/>"
                            + "<dependencies><exclude uri='p/1'/><include uri='g/1'/></dependencies>"
                            + "<section name='s'><dependencies><exclude uri='g/2'/></dependencies></section>"
                            + "</build></project>", parent);

        // single nodes: own wins, evaluated in the project reading them
        assertEquals("c", value(child, null, null, "a"));
        // Through the chain, g resolves to the child's own a, "c", and within parent to "p", never
        // to grand's "g".
        assertEquals("c", value(child, null, null, "g"));
        assertEquals("p", value(parent, null, null, "g"));
        // lists: ancestors' entries first, so own excludes and includes apply last
        assertEquals("[include=g/2, include=g/1]", child.getCurrentSection().getDependencies()
                .getDependencyList().toString());
        // Traced for the default section: grand gives g/1, g/2; parent excludes g/1 and adds p/1,
        // giving g/2, p/1; child excludes p/1 and adds g/1 again, giving g/2, g/1. Section s
        // starts from that list and excludes g/2, which leaves g/1.
        assertEquals("[include=g/1]", child.getBuild().getSection(null, "s").getDependencies()
                .getDependencyList().toString());
        // a section only an ancestor has reaches the child
        assertEquals("g-rel", value(child, "rel", null, "r"));
        // not inheritable: stays in its project
        assertEquals("d", value(parent, null, null, "f").replaceAll(".*[/\\\\]", ""));
        assertEquals(null, value(child, null, null, "f"));
        // a merged parent is not merged twice
        child.merge(parent);
        // Two entries rather than four shows that nothing was appended again.
        assertEquals(2, child.getCurrentSection().getDependencies().getDependencyList().size());
    }

    @Test
    public void pluginDefaults() throws Exception {
        Project plugin = pom("<project id='plug'><build><property name='a' value='plugin'/>"
                             + "<property name='b' value='plugin'/>"
                             + "<dependencies><include uri='plug/lib'/></dependencies></build></project>", null);
        Project p = pom("<project id='p'><build><property name='a' value='own'/>"
                        + "<section name='s'/></build></project>", null);

        // The default section is created here, before the plugin merge; the (dev, x) section read
        // below is created only after the merge and still gets the plugin's b.
        p.getCurrentSection();
        // The project's own a is kept; only nodes it lacks, such as b, come from the plugin.
        p.mergePluginDefault(plugin);

        assertEquals("own", value(p, null, null, "a"));
        assertEquals("plugin", value(p, null, null, "b"));
        assertEquals("plugin", value(p, "dev", "x", "b"));
        // The current section is now (dev, x), left there by the value call above; b in that
        // section is a BuildProperty from the plugin.
        assertTrue(p.getCurrentSection().get("b") instanceof BuildProperty);
        // the plugin's dependencies are its class path, not the project's
        assertEquals(null, p.getCurrentSection().getDependencies());
    }

    @Test
    public void projectRules() throws Exception {
        Project p = pom("<project id='a/b'><build><property name='x' value='${x}!'/></build></project>", null);

        assertEquals("a/b", p.getUniqueKey());
        // A URI belongs to the project when its path equals the project id or lies beneath it,
        // whatever its type or query; "a/bc" shares the text prefix but not the path segment, and
        // "a" lies above the id.
        assertTrue(Project.isProjectURI("a/b", new LibraryURI("a/b")));
        assertTrue(Project.isProjectURI("a/b", new LibraryURI("jar:a/b/lib?version=1")));
        assertFalse(Project.isProjectURI("a/b", new LibraryURI("a/bc")));
        assertFalse(Project.isProjectURI("a/b", new LibraryURI("a")));

        // Commas and runs of spaces both separate names.
        p.setGoalNames("clean, jar  install");
        assertEquals("[clean, jar, install]", p.getGoalNames().toString());

        // a value referring to itself ends
        assertEquals("!", value(p, null, null, "x"));

        // one werkz session per section, dropped by clearSessions
        assertSame(p.getOrCreateSession("dev", null), p.getOrCreateSession("dev", ""));
        // Null and empty section parts share one session, and the (dev, null) session differs from
        // the default one.
        assertNotSame(p.getOrCreateSession("dev", null), p.getOrCreateSession(null, null));
        Object session = p.getOrCreateSession();
        // The value call left the default section current, so the no-argument form returns the
        // (null, null) session.
        assertSame(session, p.getOrCreateSession(null, null));
        p.clearSessions();
        // After clearSessions, a new session is created instead of the old one being returned.
        assertNotSame(session, p.getOrCreateSession());
    }
}
