/*
 * Checks how LibraryURI compares, prints and is fixed against a module name. It then writes a
 * Module through one Repository and reads it back from the same directory through a new
 * Repository. The round trip shows how library URIs, item paths, dependencies and properties are
 * stored, how getLibrary finds a library, and what uninstallLibrary deletes. The TemporaryFolder
 * rule gives each test its own directory, which is removed afterwards.
 */
package com.alibaba.antx.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.antx.repository.module.ClassLibraryItem;
import com.alibaba.antx.repository.module.Library;
import com.alibaba.antx.repository.module.LibraryItem;
import com.alibaba.antx.repository.module.LibraryItemFactory;
import com.alibaba.antx.repository.module.LibraryURI;
import com.alibaba.antx.repository.module.Module;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the repository rests on: library URIs, and modules written and read back.
 */
public class RepositoryRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void libraryURIs() {
        LibraryURI uri = new LibraryURI("jar:a/b?y=2&x=1");
        // A leading or trailing slash, the order of the query, and the jar type compared with no
        // type all leave two URIs equal, with equal hash codes; a changed query value or the zip
        // type makes them differ.
        assertEquals(uri, new LibraryURI("/a/b/?x=1&y=2"));
        assertEquals(uri.hashCode(), new LibraryURI("/a/b/?x=1&y=2").hashCode());
        assertNotEquals(uri, new LibraryURI("a/b?x=1&y=3"));
        assertNotEquals(uri, new LibraryURI("zip:a/b?x=1&y=2"));
        // Printing sorts the query and writes the jar type out.
        assertEquals("jar:a/b?x=1&y=2", uri.toString());
        // Relative to "a" the path becomes "b", and in this mode the jar type is left out, while
        // zip is kept in the case below.
        assertEquals("b?x=1&y=2", uri.toString(LibraryURI.IMPACT_MODE | LibraryURI.RELATIVE_MODE, "a"));
        // Relative to its own path and with the query dropped, nothing is left.
        assertEquals("", uri.toString(LibraryURI.IMPACT_MODE | LibraryURI.NO_QUERY_STRING | LibraryURI.RELATIVE_MODE, "a/b"));
        assertEquals("zip:c", new LibraryURI("zip:a/c").toString(LibraryURI.IMPACT_MODE | LibraryURI.NO_QUERY_STRING | LibraryURI.RELATIVE_MODE, "a"));

        // A relative URI is placed under the module name, an empty one becomes the module itself,
        // and one already under "m/" is unchanged; "mx" is not under "m", so it gets the prefix.
        assertEquals(new LibraryURI("m/lib?v=1"), Module.fixLibraryURI(new LibraryURI("lib?v=1"), "m"));
        assertEquals(new LibraryURI("m"), Module.fixLibraryURI(new LibraryURI(""), "m"));
        assertEquals(new LibraryURI("m/x"), Module.fixLibraryURI(new LibraryURI("m/x"), "m"));
        assertEquals(new LibraryURI("m/mx"), Module.fixLibraryURI(new LibraryURI("mx"), "m"));
    }

    private static LibraryItem item(String type, String path) throws Exception {
        // Class and component items are both set up through ComponentLibraryItem's setPath.
        LibraryItem item = LibraryItemFactory.getInstance().getLibraryItem(type);
        ((com.alibaba.antx.repository.module.ComponentLibraryItem) item).setPath(path);
        return item;
    }

    private static List uris(Module module) {
        List uris = new ArrayList();
        // The URIs come back in the module's library order.
        for (Iterator i = module.getLibraries().iterator(); i.hasNext();)
            uris.add(((Library) i.next()).getURI());
        return uris;
    }

    /** A module as written by installModule is read back the same; uninstall rewrites or drops it. */
    @Test
    public void moduleRoundTripAndUninstall() throws Exception {
        File dir = tmp.newFolder("repo");
        File moduleDir = new File(dir, "g/m");
        File inside = new File(moduleDir, "x.jar");
        File outside = tmp.newFile("x-src.jar");
        Module module = new Module("g/m");
        module.setPrereqs("p1, p2");
        Library x = new Library();
        x.setURI(new LibraryURI("zip:x?version=1&os=any"));
        // The class item lies inside the module directory while its source jar lies outside it;
        // when read back, the first becomes relative and the second stays absolute.
        ClassLibraryItem classItem = (ClassLibraryItem) item("class", inside.getAbsolutePath());
        classItem.setSourcePath(outside.getAbsolutePath());
        classItem.setProperty("optional", "true");
        x.addLibraryItem(classItem);
        // ${basedir} is stored as written, without being expanded, as the read-back shows.
        x.addLibraryItem(item("component", "${basedir}/c.jar"));
        x.addDependency("a/b?version=2");
        x.addDependency("zip:c");
        module.addLibrary(x);
        Library self = new Library();
        // An empty URI reads back as g/m, the module itself.
        self.setURI(new LibraryURI(""));
        module.addLibrary(self);
        // a module not yet written: removing its last library has no file to drop
        Module unsaved = new Module("g/u");
        Library u = new Library();
        u.setURI(new LibraryURI("u"));
        unsaved.addLibrary(u);
        unsaved.removeLibrary(u);
        assertTrue(unsaved.getLibraries().isEmpty());
        // installModule writes under dir; the new Repository below reads from disk, so the checks
        // see only what was written.
        new Repository("r", dir).installModule(module);

        Repository repository = new Repository("r", dir);
        Module read = repository.getModule("g/m");
        assertEquals("p1, p2", read.getPrereqs());
        // x's URI is placed under the module as g/m/x, and its query is printed in sorted order.
        assertEquals(Arrays.asList(new Object[] { new LibraryURI("zip:g/m/x?os=any&version=1"),
                new LibraryURI("g/m") }), uris(read));
        Library readX = (Library) read.getLibraries().get(0);
        assertEquals(Arrays.asList(new Object[] { new LibraryURI("a/b?version=2"), new LibraryURI("zip:c") }),
                new ArrayList(readX.getDependencies()));
        Iterator items = readX.getLibraryItems().iterator();
        ClassLibraryItem readClass = (ClassLibraryItem) items.next();
        // The path inside the module directory is stored relative to it, as x.jar.
        assertEquals("x.jar", readClass.getPath());
        assertEquals(outside.getAbsolutePath(), readClass.getSourcePath());
        assertEquals("true", readClass.getProperty("optional"));
        LibraryItem readComponent = (LibraryItem) items.next();
        assertEquals("component", readComponent.getProperty("type"));
        assertEquals("${basedir}/c.jar", readComponent.getPath("path"));
        assertNull(readComponent.getPath("class-path"));

        // a library is found in the module its path names, only by an equal URI
        assertEquals(readX, repository.getLibrary(new LibraryURI("zip:g/m/x?version=1&os=any")));
        assertEquals(read.getLibraries().get(1), repository.getLibrary(new LibraryURI("g/m")));
        // Without the query, or at the group path g, no library matches.
        assertNull(repository.getLibrary(new LibraryURI("zip:g/m/x")));
        assertNull(repository.getLibrary(new LibraryURI("g")));

        // uninstall deletes item files inside the module dir only, and drops an empty module
        inside.createNewFile();
        // The jar is created only just before this call, so that uninstall has a file to delete.
        repository.uninstallLibrary(readX, null);
        assertFalse(inside.exists());
        assertTrue(outside.exists());
        // The module file is written again with only the self library left.
        assertEquals(Arrays.asList(new Object[] { new LibraryURI("g/m") }),
                uris(new Repository("r", dir).getModule("g/m")));
        repository.uninstallLibrary(repository.getLibrary(new LibraryURI("g/m")), null);
        // Removing the last library removes the module along with its now empty g directory.
        assertFalse(new File(dir, "g").exists());
        assertNull(new Repository("r", dir).getModule("g/m"));
    }
}
