/*
 * Exercises the repository end to end: each test runs goals of small projects through AntxRun.run
 * and checks the text they print, or reads module files back with Repository. setUp writes a lib
 * project whose install goal installs a 1.0 (needing b 2.0), b 2.0 and an empty b 1.0, and an app
 * project whose build depends on a 1.0. Tests that query a, b or the app's dependencies run lib's
 * install goal first, since nothing is in the local repository until then. appGoal replaces app's
 * project.jelly, so each later run sees only the newest goal "q".
 */
package com.alibaba.antx.repository;

import static com.alibaba.antx.AntxRun.HOME;
import static com.alibaba.antx.AntxRun.LOCAL;
import static com.alibaba.antx.AntxRun.TMP;
import static com.alibaba.antx.AntxRun.jar;
import static com.alibaba.antx.AntxRun.project;
import static com.alibaba.antx.AntxRun.run;
import static com.alibaba.antx.AntxRun.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.antx.AntxConstant;
import com.alibaba.antx.AntxRun;
import com.alibaba.antx.AntxUtil;
import com.alibaba.antx.repository.module.ClassLibraryItem;
import com.alibaba.antx.repository.module.Library;
import com.alibaba.antx.repository.module.LibraryItem;
import com.alibaba.antx.repository.module.LibraryURI;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * The repository, used as a user would: goals of project.jelly files run through
 * AntxRuntime as Main joins it, with antx.home, antx.home.local and user.home in temp dirs.
 */
public class RepositoryTest {
    /**
     * Directory of the lib project, rewritten before each test; its a.jar and b.jar are what
     * installed items point at.
     */
    private File lib;

    /**
     * Directory holding app's project.xml; app's project.jelly is added per test by appGoal or
     * written directly.
     */
    private File app;

    /**
     * Declares the r (repository) and j (core) tag prefixes used by every jelly file written here.
     */
    private static final String NS = "xmlns:r='jelly:repository' xmlns:j='jelly:core'";

    /**
     * Runs before each test, so every test starts from new homes and a freshly written lib and
     * app.
     */
    @Before
    public void setUp() throws IOException {
        AntxRun.newHome();
        // test/lib installs a 1.0 (requiring b 2.0) and b 2.0; test/app depends on a
        lib = project("lib", "<project " + NS + ">"
                + "<goal name='install'><r:install uri='a' version='1.0' var='a'>"
                + "<r:item type='class' path='${basedir}/a.jar' sourcePath='${basedir}/a-src.jar'/>"
                + "<r:required uri='test/lib/b?version=2.0'/></r:install>"
                + "<r:install uri='b' version='2.0'><r:item path='${basedir}/b.jar' kind='x'/>"
                + "</r:install><r:install uri='b' version='1.0'/><echo>installed ${a.getURI()}</echo></goal>"
                + "<goal name='uninstall'><r:uninstall uri='a?version=1.0' relativeURI='true'/>"
                + "<r:uninstall uri='none' relativeURI='true'/><r:uninstall uri='k?version=1' relativeURI='true'/>"
                + "</goal></project>");
        // a.jar is a plain file, enough for path checks that only need it to exist.
        write(new File(lib, "a.jar"), "a");
        // b.jar is a real jar holding marker.txt, so the plugin test can find that resource
        // through a class realm.
        jar(new File(lib, "b.jar"), "marker.txt", "b");
        // app's only direct dependency is a 1.0; b 2.0 reaches app only through a's required
        // entry.
        app = write(new File(TMP, "app/project.xml"), "<project id='test/app'><build><dependencies>"
                + "<include uri='test/lib/a?version=1.0'/></dependencies></build></project>").getParentFile();
    }

    /** Writes app's project.jelly with one goal "q" of this body. */
    private void appGoal(String body) throws IOException {
        // Overwrites any earlier project.jelly, so calling this twice in a test leaves only the
        // second goal.
        write(new File(app, "project.jelly"), "<project " + NS + "><goal name='q'>" + body
                + "</goal></project>");
    }

    private static void assertContains(String text, String part) {
        // The message carries the whole output, so a failure shows what was printed instead.
        assertTrue("expected <" + part + "> in:\n" + text, text.indexOf(part) >= 0);
    }

    @Test
    public void installIsReadBackAndUninstallRemovesIt() throws Exception {
        // a hand-written module: k's path is an expression that ".." would collapse onto d's file
        File moduleFile = write(new File(LOCAL, "repository/test/lib/module.xml"), "<module><library uri='d'>"
                + "<class><path>d.jar</path></class></library><library uri='k' version='1'><class>"
                + "<path>${basedir}/../d.jar</path></class></library></module>");
        // d.jar sits beside the module file; after k (whose path leads back to it) is uninstalled
        // it must still exist.
        File dJar = write(new File(moduleFile.getParentFile(), "d.jar"), "d");
        String out = run(lib, "install").out;
        // Installed as uri 'a', the library reports itself with the jar: prefix and the project's
        // path.
        assertContains(out, "installed jar:test/lib/a?version=1.0");
        // install writes into the same test/lib module file, and k's path must stay the unexpanded
        // expression.
        assertContains(new String(Files.readAllBytes(moduleFile.toPath())),
                "<path>${basedir}/../d.jar</path>");

        // a later run reads it back: same libraries, items, paths and dependencies
        Repository repository = new Repository("local", new File(LOCAL, "repository"));
        Library a = repository.getLibrary(new LibraryURI("test/lib/a?version=1.0"));
        // a's dependencies are exactly one URI, the required b 2.0.
        assertEquals(Arrays.asList(new Object[] { new LibraryURI("test/lib/b?version=2.0") }),
                new ArrayList(a.getDependencies()));
        ClassLibraryItem item = (ClassLibraryItem) a.getLibraryItems().iterator().next();
        assertEquals("class", item.getProperty("type"));
        // ${basedir} in the installed path resolves to lib's directory, giving an absolute class
        // path.
        assertEquals(new File(lib, "a.jar").getAbsolutePath(), item.getPath("class-path"));
        assertEquals(new File(lib, "a-src.jar").getAbsolutePath(), item.getPath("source-path"));
        // The URI is given here with the jar: prefix and above without it; both must find the
        // library.
        LibraryItem bItem = (LibraryItem) repository.getLibrary(
                new LibraryURI("jar:test/lib/b?version=2.0")).getLibraryItems().iterator().next();
        // b's item was declared without a type, yet reads back as "class", and its extra attribute
        // kind is kept as a property.
        assertEquals("class", bItem.getProperty("type"));
        assertEquals("x", bItem.getProperty("kind"));

        // The goal also uninstalls "none", which does not exist; the FAILED check shows that is
        // not an error.
        out = run(lib, "uninstall").out;
        assertContains(out, "Uninstalling jar:test/lib/a?version=1.0");
        assertContains(out, "Uninstalling jar:test/lib/k?version=1");
        assertFalse(out, out.indexOf("FAILED") >= 0);
        assertTrue("d's file stays", dJar.isFile());
        // A fresh read after uninstall must no longer find a.
        assertNull(new Repository("local", new File(LOCAL, "repository"))
                .getLibrary(new LibraryURI("test/lib/a?version=1.0")));
        appGoal("<r:query><r:setPath var='cp'/></r:query>");
        // app still depends on a, so a query now reports a as missing.
        assertContains(run(app, "q").out, "Library jar:test/lib/a?version=1.0 not found");
    }

    /**
     * Joins canonical paths with the platform's path separator, the form setPath output is
     * compared against; on Unix path("x", "y") gives "/canonical/x:/canonical/y".
     */
    private String path(String... files) throws IOException {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < files.length; i++)
            buffer.append(i > 0 ? File.pathSeparator : "").append(new File(files[i]).getCanonicalPath());
        return buffer.toString();
    }

    @Test
    public void queryGivesPathsLibrariesAndItems() throws Exception {
        run(lib, "install");
        appGoal("<r:query><r:setPath var='cp' type='class-path'/><r:setLibraries var='libs'/>"
                + "<r:setLibraryItems var='items'/></r:query><echo>1=${cp}|${libs[0]}|${items.size()}</echo>"
                + "<r:query ignoreLibraryDependencies='true'><r:addPath before='${basedir}/x.jar'"
                + " after='${basedir}/y.jar'/><r:setPath var='cp'/></r:query><echo>2=${cp}</echo>"
                + "<r:query ignoreDependencies='true'><r:addLibrary before='test/lib/b?version=2.0'/>"
                + "<r:setPath var='cp'/></r:query><echo>3=${cp}</echo>"
                + "<r:query><r:dependencyFilter>false</r:dependencyFilter><r:setPath var='cp'/></r:query>"
                + "<echo>4=${cp}.</echo><r:query><r:libraryItemFilter>kind != 'x'</r:libraryItemFilter>"
                + "<r:setPath var='cp'/></r:query><echo>5=${cp}</echo><r:query><r:libraryPathFilter>"
                + "uri.path != 'test/lib/b'</r:libraryPathFilter><r:setPath var='cp'/></r:query>"
                + "<echo>6=${cp}</echo>");
        String out = run(app, "q").out;
        String a = lib + "/a.jar", b = lib + "/b.jar";
        // Dependencies come before the library needing them: b then a; the query has two items,
        // one each.
        assertContains(out, "1=" + path(b, a) + "|jar:test/lib/a?version=1.0|2\n");
        // ignoreLibraryDependencies drops b, and addPath places x.jar before a and y.jar after it.
        assertContains(out, "2=" + path(app + "/x.jar", a, app + "/y.jar") + "\n");
        // ignoreDependencies drops app's own a, leaving only the added b.
        assertContains(out, "3=" + path(b) + "\n");
        // A dependency filter of false removes everything, so the echo prints just the trailing
        // dot.
        assertContains(out, "4=.\n");
        // The item filter drops b's item, whose kind is 'x'.
        assertContains(out, "5=" + path(a) + "\n");
        // The path filter drops b by its URI path, leaving a.
        assertContains(out, "6=" + path(a) + "\n");
    }

    @Test
    public void queryFailures() throws Exception {
        run(lib, "install");
        // a 1.0 requires b 2.0 while b 1.0 is added too, so two versions of b meet.
        appGoal("<r:query ignoreDependencies='true'><r:addLibrary before='test/lib/a?version=1.0 "
                + "test/lib/b?version=1.0'/><r:setPath var='cp'/></r:query>");
        assertContains(run(app, "q").out, "Conflict libraries: jar:test/lib/b?version=1.0 and "
                + "jar:test/lib/b?version=2.0");
        // The missing library x/y is skipped, and app's dependencies still give b then a.
        appGoal("<r:query ignoreNonExistentLibraries='true'><r:addLibrary before='x/y'/>"
                + "<r:setPath var='cp'/></r:query><echo>cp=${cp}</echo>");
        assertContains(run(app, "q").out, "cp=" + path(lib + "/b.jar", lib + "/a.jar") + "\n");
        appGoal("<r:query bogus='true'/>");
        assertContains(run(app, "q").out, "Unknown attribute bogus");

        // With b.jar gone, the path check fails unless ignoreNonExistentPath keeps the missing
        // entry in the result.
        new File(lib, "b.jar").delete();
        appGoal("<r:query><r:setPath var='cp'/></r:query>");
        assertContains(run(app, "q").out, "Library path " + path(lib + "/b.jar") + " not found");
        appGoal("<r:query ignoreNonExistentPath='true'><r:setPath var='cp'/></r:query><echo>cp=${cp}</echo>");
        assertContains(run(app, "q").out, "cp=" + path(lib + "/b.jar", lib + "/a.jar") + "\n");
    }

    /** A hand-written module of the shared repository, its prereqs made by a goal of the project. */
    @Test
    public void sharedModulePrereqsAreAttainedFirst() throws Exception {
        // The module's prereqs names make-ext, a goal of app's project, to be attained before its
        // library is used; the library has no uri of its own.
        write(new File(HOME, "repository/test/ext/module.xml"), "<module prereqs='make-ext'>"
                + "<library><class><path>ext.jar</path></class></library></module>");
        // make-ext writes ext.jar under ${antx.repository}, which the expected path shows is
        // HOME's repository.
        write(new File(app, "project.jelly"), "<project " + NS + "><goal name='make-ext'>"
                + "<echo file='${antx.repository}/test/ext/ext.jar'>x</echo></goal><goal name='q'>"
                + "<r:query ignoreDependencies='true'><r:addLibrary before='test/ext'/>"
                + "<r:setPath var='cp'/></r:query><echo>cp=${cp}</echo></goal></project>");
        String out = run(app, "q").out;
        // The make-ext goal header in the output shows it ran before the query read the library.
        assertContains(out, "make-ext:");
        assertContains(out, "cp=" + path(HOME + "/repository/test/ext/ext.jar") + "\n");
    }

    @Test
    public void preloadReadsEveryModuleAtStart() throws Exception {
        // A module file holding an element the reader does not know.
        write(new File(HOME, "repository/bad/module.xml"), "<module><library><bogus/></library></module>");
        appGoal("<echo>ran</echo>");
        // Without -r the bad module is never read, so the goal runs.
        assertContains(run(app, "q").out, "ran");
        // With -r every module is read at start, so the bad one fails the run before the goal
        // prints.
        String out = run(app, "-r", "q").out;
        assertFalse(out, out.indexOf("ran") >= 0);
        assertContains(out, "Failed to read module file " + new File(HOME, "repository/bad/module.xml").getCanonicalPath());
    }

    @Test
    public void pluginDependenciesJoinTheRealmAndLibsetsGiveFiles() throws Exception {
        run(lib, "install");
        // A plugin jar whose project depends on b 2.0 and defines goal foo:bar.
        jar(new File(HOME, "plugins/foo-1.0.jar"), "project.xml", "<project id='plugins/foo'><build>"
                + "<dependencies><include uri='test/lib/b?version=2.0'/></dependencies></build></project>",
                "plugin.jelly", "<project><goal name='foo:bar'><echo>bar</echo></goal></project>");
        // The libset names a with its version as a separate attribute; the fileset dist takes its
        // files with prefix lib.
        write(new File(app, "project.xml"), "<project id='test/app'><build><libset name='libs'>"
                + "<include uri='test/lib/a' version='1.0'/></libset><filesets name='dist'>"
                + "<include libset='libs' prefix='lib'/></filesets></build></project>");
        appGoal("<j:forEach var='f' items='${dist.libFiles}'><echo>file=${f}</echo></j:forEach>");

        assertContains(run(app, "foo:bar").out, "[echo] bar");
        // After a plugin goal ran, b.jar's marker.txt is reachable through the antx realm, so the
        // plugin's dependencies joined it.
        assertNotNull(AntxUtil.getClassWorld().getRealm(AntxConstant.CLASS_LOADER_ANTX).getResource("marker.txt"));
        String out = run(app, "q").out;
        // The libset's files include a and its dependency b, each printed as prefix, "::" and the
        // path.
        assertContains(out, "file=lib::" + path(lib + "/a.jar") + "\n");
        assertContains(out, "file=lib::" + path(lib + "/b.jar") + "\n");
    }
}
