/*
 * Expands entries one at a time, copying each through one 8 KB buffer, and closes the zip in a
 * finally block even when an entry fails.
 */
package com.alibaba.antx.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Zip helpers.
 */
public class ZipUtil {

    /**
     * Expands a zip or jar file into dir (created if missing), keeping the entries' times. Existing
     * files are replaced only if overwrite is true. Entries that would land outside dir fail.
     */
    public static void expandFile(File zipFile, File dir, boolean overwrite) throws IOException {
        ZipFile zip = new ZipFile(zipFile);

        try {
            dir.mkdirs();

            // The trailing separator keeps a sibling such as "dir2" from passing the prefix test
            // for "dir".
            String dirPath = dir.getCanonicalPath() + File.separator;
            byte[] buffer = new byte[8192];

            for (Enumeration e = zip.entries(); e.hasMoreElements();) {
                ZipEntry entry = (ZipEntry) e.nextElement();
                File target = new File(dir, entry.getName());

                // Canonical paths resolve "..", so an entry like "../x" fails before anything is
                // written for it; the second test lets an entry naming dir itself through.
                if (!target.getCanonicalPath().startsWith(dirPath) && !target.getCanonicalFile().equals(dir.getCanonicalFile())) {
                    throw new IOException("Entry outside target directory: " + entry.getName() + " in " + zipFile);
                }

                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }

                // Directories are still created above; only existing files are skipped.
                if (target.exists() && !overwrite) {
                    continue;
                }

                // The parent may be missing when the zip has no entries for directories.
                target.getParentFile().mkdirs();

                InputStream in = zip.getInputStream(entry);
                OutputStream out = new FileOutputStream(target);

                try {
                    for (int n; (n = in.read(buffer)) > 0;) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                    in.close();
                }

                // A time of 0 or unknown (-1) is left alone, keeping the file's current time.
                if (entry.getTime() > 0) {
                    target.setLastModified(entry.getTime());
                }
            }
        } finally {
            zip.close();
        }
    }
}
