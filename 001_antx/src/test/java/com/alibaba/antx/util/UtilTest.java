/*
 * Checks the util package's helpers directly: LocaleInfo parsing and message bundles, FileUtil
 * path normalizing, upward file search and pattern listing, FileObject relative paths, and
 * StringUtil splitting and identifier making.
 */
package com.alibaba.antx.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.antx.util.i18n.LocaleInfo;
import com.alibaba.antx.util.i18n.UnsupportedLocaleException;

import java.io.File;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilTest {

    /**
     * Gives each test a new temporary folder, deleted afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Locale names with charsets; the bundle never falls back to the JVM's own locale. */
    @Test
    public void locales() throws Exception {
        // The name "china" parses to Locale.CHINA with UTF-8 as its charset when none is given.
        LocaleInfo china = LocaleInfo.parse("china");
        assertEquals(Locale.CHINA, china.getLocale());
        assertEquals("UTF-8", china.getCharset());
        // A charset after the colon is read case-insensitively and mapped to its standard name.
        assertEquals("GBK", LocaleInfo.parse("zh_CN:gbk").getCharset());
        assertEquals("UTF-8", LocaleInfo.parse("zh_CN:utf8").getCharset());

        // The JVM default is saved and restored in finally, since setDefault changes it for every
        // later test.
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(Locale.CHINA);
            // Even with China as the JVM default, the "us" bundle gives the English text.
            assertEquals("Usage: ", LocaleInfo.parse("us").getBundle("com.alibaba.antx.msgcat.MESSAGE_CATALOG")
                    .getString("CLIManager.USAGE"));
        } finally {
            Locale.setDefault(saved);
        }
        assertEquals("使用方法：", china.getBundle("com.alibaba.antx.msgcat.MESSAGE_CATALOG").getString("CLIManager.USAGE"));

        // An unknown locale, an unknown charset and an empty name must each be refused.
        String[] bad = { "xx_YY", "zh_CN:nosuch", "" };
        for (int i = 0; i < bad.length; i++) {
            try {
                LocaleInfo.setDefault(bad[i]);
                fail(bad[i]);
            } catch (UnsupportedLocaleException e) {
                // expected
            }
        }
    }

    @Test
    public void paths() throws Exception {
        // "." and empty segments are dropped and "b/.." cancels, giving /a/c.
        assertEquals("/a/c", FileUtil.normalizePath("/a/./b//../c"));
        // A relative path keeps a ".." that has nothing before it to cancel.
        assertEquals("../a", FileUtil.normalizePath("x/../../a"));
        // In an absolute path a ".." above the root is dropped.
        assertEquals("/a", FileUtil.normalizePath("/../a"));

        File root = tmp.newFolder("r");
        new File(root, "a/b/c").mkdirs();
        new File(root, "a/x.xml").createNewFile();
        new File(root, "a/b/c/x.xml").createNewFile();
        new File(root, "a/b/y.xml").createNewFile();
        // x.xml is not in a/b but in a, so find searches upward; a/b/c/x.xml below is not
        // returned.
        assertEquals(new File(root, "a/x.xml"), FileUtil.find(new File(root, "a/b"), "x.xml"));
        // The name may itself hold "../", resolved from the start directory.
        assertEquals(new File(root, "a/b/y.xml"), FileUtil.find(new File(root, "a/b/c"), "../y.xml"));
        assertNull(FileUtil.find(new File(root, "a"), "nosuch.xml"));

        // The include matches a/x.xml and a/b/c/x.xml; the exclude removes the second.
        File[] files = FileUtil.getFilesInDirectory(root, new String[] { "**/x.xml" }, new String[] { "a/b/**" });
        assertArrayEquals(new File[] { new File(root, "a/x.xml") }, files);

        FileObject dir = new FileObject(new File(root, "a"));
        assertEquals("b/y.xml", dir.newFileObject("b/y.xml").getRelativePath());
        // A path leaving the directory has no relative form, so the absolute path is returned.
        assertEquals(new File(root, "x").getAbsolutePath(), dir.newFileObject("../x").getRelativePath());
    }

    @Test
    public void strings() {
        // Commas and whitespace both separate, and the empty piece after the last comma is
        // dropped.
        assertArrayEquals(new String[] { "a", "b", "c" }, StringUtil.split(" a, b\tc,"));
        assertArrayEquals(new String[] { "x", "y" }, StringUtil.splitPath("x;y"));
        // '.' becomes '_', and a leading digit gets a '_' in front.
        assertEquals("my_xyz", StringUtil.getValidIdentifier("my.xyz"));
        assertEquals("_1st", StringUtil.getValidIdentifier("1st"));
    }
}
