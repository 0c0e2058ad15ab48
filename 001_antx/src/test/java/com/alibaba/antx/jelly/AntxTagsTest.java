/*
 * Tests of the jelly:antx tags, run inside this JVM through AntxRun: antx on another descriptor,
 * reactor ordering and selection, classloader and setCaller. newHome runs before each test so
 * every run gets a fresh temp tree. module writes a descriptor whose dependencies are given as
 * include elements and a script with a "build" goal that echoes and a "bad" goal that fails.
 */
package com.alibaba.antx.jelly;

import static com.alibaba.antx.AntxRun.TMP;
import static com.alibaba.antx.AntxRun.assertOrder;
import static com.alibaba.antx.AntxRun.project;
import static com.alibaba.antx.AntxRun.run;
import static com.alibaba.antx.AntxRun.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.antx.AntxRun;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

/**
 * The jelly:antx tags: antx, reactor (and its ordering), classloader, setCaller.
 */
public class AntxTagsTest {
    @Before
    public void newHome() {
        AntxRun.newHome();
    }

    /**
     * extra is pasted into the project tag, for example " abstract='true'", and deps goes into the
     * dependencies element.
     */
    static File module(File root, String name, String extra, String deps) throws Exception {
        File dir = new File(root, name);

        write(new File(dir, "project.xml"), "<project id='mods/" + name + "'" + extra + "><build><dependencies>"
                + deps + "</dependencies></build></project>");
        write(new File(dir, "project.jelly"), "<project><goal name='build'><echo>building " + name
                + "</echo></goal><goal name='bad'><fail message='bad " + name + "'/></goal></project>");
        return dir;
    }

    @Test
    public void antxTagAndReactorOrder() throws Exception {
        File mods = new File(TMP, "mods");

        // c depends on b, b depends on a (through the uri mods/a/lib) and on x, and x is abstract,
        // so a dependency build order is a, b, c.
        module(mods, "c", "", "<include uri='mods/b'/>");
        module(mods, "b", "", "<include uri='mods/a/lib'/><include uri='mods/x'/>");
        module(mods, "a", "", "");
        module(mods, "x", " abstract='true'", "");

        // Two antx calls on a (the second failing but ignored), a reactor over all modules, a
        // list-only reactor, a nodeps reactor on c and a given in that order, and a reactor rooted
        // at b's dir.
        File dir = project("reactor", "<project default='r' xmlns:antx='jelly:antx'><goal name='r'>"
                + "<antx:antx descriptor='../mods/a/project.xml' goals='build'/>"
                + "<antx:antx descriptor='../mods/a/project.xml' goals='bad' ignoreFailures='true'/>"
                + "<echo>after ignored</echo>"
                + "<antx:reactor dir='../mods' goals='build'/>"
                + "<antx:reactor dir='../mods' excludes='a/**' projects='mods/c' listOnly='true'/>"
                + "<antx:reactor dir='../mods' projects='mods/c,mods/a' nodeps='true' goals='build'/>"
                + "<antx:reactor dir='../mods/b' nodeps='true' goals='build'/>"
                + "</goal></project>");
        // No goals are given, so the default goal r runs.
        AntxRun r = run(dir);

        assertEquals(r.out, 0, r.code);
        // Four descriptors are found but only three projects run, in the order a, b, c; under
        // nodeps the projects run in the order of the projects attribute, c before a; the reactor
        // rooted at b finds only b.
        assertOrder(r.out, "building a", "after ignored", "Found 4 descriptors", "Project Dependencies", "mods/c",
                "Project 1 of 3", "building a", "Project 2 of 3", "building b", "Project 3 of 3", "building c",
                "Found 3 descriptors", "Project 1 of 2", "mods/c", "Project 2 of 2", "mods/a",
                "Found 1 descriptors", "Project 1 of 1", "building b");
        // The abstract module is found but never built.
        assertFalse(r.out.contains("building x"));
        // Splitting into four pieces means exactly three "Project 1 of" lines, one for each
        // reactor that runs goals; the list-only reactor runs none.
        assertEquals(4, r.out.split("Project 1 of").length);
    }

    @Test
    public void classloaderAndSetCaller() throws Exception {
        // Inside antx:classloader the thread's context class loader must find r.txt under
        // basedir/res; inside setCaller, __caller_tag__ is expected to be the enclosing j:if tag,
        // reported by its class's simple name.
        File dir = project("loader", "<project default='l' xmlns:j='jelly:core' xmlns:antx='jelly:antx'>"
                + "<goal name='l'><antx:classloader classpath='${basedir}/res'>"
                + "<j:invokeStatic className='java.lang.Thread' method='currentThread' var='t'/>"
                + "<echo>found ${t.contextClassLoader.getResource('r.txt') != null}</echo></antx:classloader>"
                + "<j:if test='${true}'><antx:setCaller><j:set var='c' value='${__caller_tag__}'/></antx:setCaller>"
                + "</j:if><echo>caller ${c.class.simpleName}</echo></goal></project>");

        // The resource is written before the run, so only its presence at run time matters.
        write(new File(dir, "res/r.txt"), "r");

        AntxRun r = run(dir);

        assertTrue(r.out, r.out.contains("found true") && r.out.contains("caller IfTag"));
    }
}
