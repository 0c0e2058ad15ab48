/*
 * Runs antx end to end through AntxRun against project directories and plugin jars written fresh
 * for each test, then checks exit codes, the order of lines in the captured console output, and
 * the files left on disk. Goals come either from a project's own script or from plugin jars under
 * HOME/plugins and LOCAL/plugins, which are unpacked into LOCAL/unpacked-plugins next to a
 * plugin.cache file. Each test relies on newHome running first, so that it sees no jar, unpacked
 * directory or cache written by another test.
 */
package com.alibaba.antx.plugin;

import static com.alibaba.antx.AntxRun.HOME;
import static com.alibaba.antx.AntxRun.LOCAL;
import static com.alibaba.antx.AntxRun.assertOrder;
import static com.alibaba.antx.AntxRun.jar;
import static com.alibaba.antx.AntxRun.project;
import static com.alibaba.antx.AntxRun.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.antx.AntxRun;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

/**
 * Project goals, Ant tasks, plugins and -g, run as Main runs them.
 */
public class PluginTest {
    @Before
    public void newHome() {
        AntxRun.newHome();
    }

    @Test
    public void projectGoalsDefaultGoalAndFailures() throws Exception {
        File dir = project("goals", "<project default='hello'>"
                + "<goal name='pre'><echo>in pre</echo></goal>"
                + "<goal name='hello' prereqs='pre'><echo>in hello</echo></goal>"
                + "<goal name='bad'><fail message='boom'/></goal></project>");

        AntxRun r = run(dir, "hello");

        // The captured output is the assertion message, so a failing run prints its own log.
        assertEquals(r.out, 0, r.code);
        assertOrder(r.out, "pre:", "    [echo] in pre", "hello:", "    [echo] in hello", "Attaining Goals");
        // With no goal, and with the word DEFAULT, the project's default attribute picks hello,
        // and its prereq pre still runs first.
        assertOrder(run(dir).out, "in pre", "in hello");
        assertOrder(run(dir, "DEFAULT").out, "in pre", "in hello");

        // An unknown goal and a goal whose fail task throws both end with exit code 30; the output
        // names the missing goal or carries the fail message.
        r = run(dir, "nope");
        assertEquals(30, r.code);
        assertTrue(r.out, r.out.contains("goal nope"));
        r = run(dir, "bad");
        assertEquals(30, r.code);
        assertTrue(r.out, r.out.contains("boom"));
    }

    @Test
    public void antTasksRunInProjectDir() throws Exception {
        File dir = project("tasks", "<project default='t'><goal name='t'>"
                + "<mkdir dir='out'/><echo file='out/a.txt'>A</echo>"
                + "<copy file='out/a.txt' tofile='out/b.txt'/>"
                + "<property name='p1' value='v1'/><echo>p1=${p1}</echo></goal></project>");

        AntxRun r = run(dir);

        assertEquals(r.out, 0, r.code);
        // The relative paths in mkdir, echo file and copy resolve against the project directory,
        // so b.txt is looked for there and the mkdir line prints the full path under dir.
        assertTrue(new File(dir, "out/b.txt").isFile());
        assertOrder(r.out, "    [mkdir] Created dir: " + new File(dir, "out"), "     [copy] Copying 1 file",
                "     [echo] p1=v1");
    }

    @Test
    public void pluginsLoadOnDemandCachedAndReplaced() throws Exception {
        File plugins = new File(HOME, "plugins");
        // foo's goal uses the my:hi tag, which only the tags jar defines, and a property that only
        // foo's own project.xml sets, so one run shows tag libraries and plugin properties
        // reaching across plugins.
        File foo = jar(new File(plugins, "foo-1.0.jar"), "plugin.jelly",
                "<project xmlns:my='my:tags'>"
                + "<goal name='foo:pre'><echo>foo pre</echo></goal>"
                + "<goal name='foo:bar' prereqs='foo:pre'><echo>foo bar ${foo.greeting}</echo><my:hi/></goal>"
                + "</project>",
                "project.xml", "<project id='plugins/foo'><build>"
                + "<property name='foo.greeting' value='from-plugin'/></build></project>");

        jar(new File(plugins, "tags-1.0.jar"), "plugin.jelly", "<project xmlns:define='jelly:define'>"
                + "<define:taglib uri='my:tags'><define:tag name='hi'><echo>hi tag</echo></define:tag>"
                + "</define:taglib></project>");

        // A plugin under LOCAL/plugins is loaded as well; the expected order below puts its
        // preGoal after foo:bar's prereq and before foo:bar's body.
        File hook = jar(new File(LOCAL, "plugins/hook-1.0.jar"), "plugin.jelly",
                "<project><preGoal name='foo:bar'><echo>hook before</echo></preGoal></project>");
        File dir = project("plain", "<project/>");
        AntxRun r = run(dir, "foo:bar");

        assertEquals(r.out, 0, r.code);
        assertOrder(r.out, "foo pre", "hook before", "foo bar from-plugin", "hi tag");

        // analyzed once: the cache is not written again by the next run
        File unpacked = new File(LOCAL, "unpacked-plugins");
        File cache = new File(unpacked, "plugin.cache");

        assertTrue(new File(unpacked, "hook-1.0/plugin.jelly").isFile());
        // An old time stamp on the cache shows whether the next run writes it again: it stays at
        // 1000 when no jar has changed.
        cache.setLastModified(1000);
        assertEquals(0, run(dir, "foo:pre").code);
        assertEquals(1000, cache.lastModified());

        // a newer jar is unpacked and analyzed again, a removed one's dir is dropped
        jar(foo, "plugin.jelly", "<project><goal name='foo:bar'><echo>new bar</echo></goal></project>");
        // Moving the jar's time a minute ahead lets it read as newer than its unpacked copy, even
        // if both were written within the same second.
        foo.setLastModified(System.currentTimeMillis() + 60000);
        hook.delete();
        r = run(dir, "foo:bar");
        assertTrue(r.out, r.out.contains("new bar"));
        assertFalse(r.out.contains("hook before"));
        assertFalse(new File(unpacked, "hook-1.0").exists());
        assertTrue(cache.lastModified() > 1000);
    }

    @Test
    public void displayGoalsGroupsByPlugin() throws Exception {
        // The 60-character word does not fit after "Builds ", so it is broken over lines that
        // start with a newline and 31 spaces: 31 spaces plus 49 x's fill 80 columns, and the last
        // 11 x's go on the next line.
        String word = new String(new char[60]).replace('\0', 'x'), indent = "\n" + new String(new char[31]).replace('\0', ' ');
        jar(new File(HOME, "plugins/lister-1.0.jar"), "plugin.jelly",
                "<project><goal name='lister' description='The default of lister'/>"
                + "<goal name='lister:long' description='Builds " + word + "'/>"
                + "<goal name='lister:one' description='First goal'/><goal name='lister:two'/></project>");

        AntxRun r = run(project("listing", "<project/>"), "-g");

        // The goal named after the plugin supplies the heading's description; the other goals are
        // listed under it without the "lister:" prefix, and a goal with no description shows the
        // NO DESCRIPTION marker.
        assertOrder(r.out, "Available [Plugins] / Goals",
                "[lister] : The default of lister",
                "\n  one ........................ First goal\n",
                "\n  two ........................  ( NO DESCRIPTION ) \n");
        // a word longer than the line is cut at the line width
        assertTrue(r.out, r.out.contains("Builds " + indent + word.substring(11) + indent + word.substring(49) + "\n"));
        // -g only lists goals and attains none of them.
        assertFalse(r.out.contains("Attaining Goals"));
    }
}
