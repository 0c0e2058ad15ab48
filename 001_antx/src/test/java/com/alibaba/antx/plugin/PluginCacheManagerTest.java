/*
 * Tests PluginCacheManager end to end on one temp dir: a first load fails while no cache exists,
 * two plugin scripts are analyzed and saved, and a second manager loads the cache and is checked
 * for goals, prerequisites, callbacks and tag library owners and users. Each analyzePlugin reads
 * the script set just before it, and the plugin's name is taken from the script's parent dir.
 * Finally one plugin is invalidated, and everything recorded only for it must go while the other
 * plugin's callbacks stay.
 */
package com.alibaba.antx.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.antx.AntxException;
import com.alibaba.antx.AntxRun;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/**
 * The cache rules plugins rest on: what analysis records, save and load, invalidation.
 */
public class PluginCacheManagerTest {
    @Test
    public void analyzesSavesLoadsAndInvalidates() throws Exception {
        // The unpacked dir does not exist yet; setting it creates it.
        File dir = new File(Files.createTempDirectory("cache").toFile(), "unpacked");
        PluginCacheManager manager = new PluginCacheManager();

        manager.setUnpackedPluginsDir(dir);
        assertTrue(dir.isDirectory());

        // Loading before any save must throw AntxException, so an empty catch is the passing path.
        try {
            manager.loadCache();
            fail("no cache yet");
        } catch (AntxException e) {
        }

        // The prereqs list is split on its commas, a target's depends counts as prerequisites,
        // define:taglib makes the plugin the owner of own:lib, and the tag used from uses:lib
        // makes that uri a dependency.
        manager.setPluginScript(AntxRun.write(new File(dir, "foo-1.0/plugin.jelly"),
                "<project xmlns:define='jelly:define' xmlns:u='uses:lib'>"
                + "<goal name='foo:bar' prereqs='foo:a, foo:b' description='Bars'/>"
                + "<target name='foo:t' depends='foo:bar'/>"
                + "<preGoal name='x'/><postGoal name='x'/><preAction name='y'/><postAction name='y'/>"
                + "<define:taglib uri='own:lib'/><u:tag/></project>"));
        manager.analyzePlugin();
        manager.setPluginScript(AntxRun.write(new File(dir, "zap-1.0/plugin.jelly"),
                "<project><preGoal name='x'/></project>"));
        manager.analyzePlugin();
        manager.saveCache();

        // A second manager on the same dir shows that the saved cache alone carries what analysis
        // recorded.
        PluginCacheManager loaded = new PluginCacheManager();

        loaded.setUnpackedPluginsDir(dir);
        loaded.loadCache();

        PluginCache cache = loaded.getPluginCache();
        Goal goal = cache.getGoal("foo:bar");

        assertEquals("Bars", goal.getDescription());
        assertEquals("foo-1.0", goal.getPlugin().getName());
        assertEquals(Arrays.asList("foo:a", "foo:b"), goal.getPrerequisites());
        assertEquals(Arrays.asList("foo:bar"), cache.getGoal("foo:t").getPrerequisites());
        // Callbacks for one goal from several plugins keep all their names, in analysis order: foo
        // first, then zap.
        assertEquals("[foo-1.0, zap-1.0]", cache.getPreCallback("x").getPluginNames().toString());
        assertEquals("[foo-1.0]", cache.getPostCallback("x").getPluginNames().toString());
        assertEquals("[foo-1.0]", cache.getPreActionCallback("y").getPluginNames().toString());
        assertEquals("[foo-1.0]", cache.getPostActionCallback("y").getPluginNames().toString());
        assertEquals("foo-1.0", cache.getDynaTaglibPlugin("own:lib").getName());
        // Only the used uri is a dependency; the uri the plugin defines itself is not listed.
        assertEquals("[uses:lib]", cache.getPlugin("foo-1.0").getDynaTaglibDependencies().toString());

        // Invalidating foo-1.0 removes the plugin, its goals, its taglib, and any callback it
        // alone had, while x's pre-callback survives with zap-1.0 only.
        cache.invalidatePlugin("foo-1.0");
        assertNull(cache.getPlugin("foo-1.0"));
        assertNull(cache.getGoal("foo:bar"));
        assertNull(cache.getPostCallback("x"));
        assertNull(cache.getDynaTaglibPlugin("own:lib"));
        assertEquals("[zap-1.0]", cache.getPreCallback("x").getPluginNames().toString());
    }
}
