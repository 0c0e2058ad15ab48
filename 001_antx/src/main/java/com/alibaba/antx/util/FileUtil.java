package com.alibaba.antx.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.zip.ZipFile;

import org.apache.tools.ant.DirectoryScanner;

/**
 * File and path helpers.
 */
public class FileUtil {

    /**
     * The directory the program was started in (system property user.dir).
     */
    public static File getUserCurrentDir() {
        return new File(System.getProperty("user.dir"));
    }

    /**
     * The user's home directory (system property user.home).
     */
    public static File getUserHome() {
        return new File(System.getProperty("user.home"));
    }

    /**
     * Finds the named file (a name or a relative path) from the current directory upward.
     */
    public static File find(String name) {
        return find(getUserCurrentDir(), name);
    }

    /**
     * Finds the named file from dir upward: dir/name, then name in dir's parent and so on up to
     * the root. An absolute name is only checked as given. Returns the normalized absolute file,
     * or null if none exists.
     */
    public static File find(File dir, String name) {
        if (StringUtil.isEmpty(name)) {
            return null;
        }

        File file = new File(name);

        if (file.isAbsolute()) {
            return file.exists() ? normalizeFile(file.getAbsolutePath()) : null;
        }

        for (File parent = dir == null ? getUserCurrentDir() : dir.getAbsoluteFile(); parent != null; parent = parent
                .getParentFile()) {
            file = new File(parent, name);

            if (file.exists()) {
                return normalizeFile(file.getAbsolutePath());
            }
        }

        return null;
    }

    /**
     * The canonical file of a path, or the normalized absolute one if it cannot be made canonical.
     * Null gives null.
     */
    public static File getCanonicalFile(String path) {
        if (path == null) {
            return null;
        }

        File file = new File(path);

        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            return normalizeFile(file.getAbsolutePath());
        }
    }

    /**
     * The file of a path: an absolute path as it is, a relative one against basedir (the current
     * directory if basedir is null).
     */
    public static File getFile(String basedir, String path) {
        File file = new File(path);

        if (file.isAbsolute()) {
            return file;
        }

        return new File(basedir == null ? getUserCurrentDir() : new File(basedir), path);
    }

    /**
     * The files below dir that match the Ant patterns of includes (every file if null) and none of
     * excludes, sorted by path; an empty array if dir is not a directory.
     */
    public static File[] getFilesInDirectory(File dir, String[] includes, String[] excludes) {
        if (dir == null || !dir.isDirectory()) {
            return new File[0];
        }

        DirectoryScanner scanner = new DirectoryScanner();

        scanner.setBasedir(dir);
        scanner.setIncludes(includes);
        scanner.setExcludes(excludes);
        scanner.scan();

        String[] names = scanner.getIncludedFiles();

        Arrays.sort(names);

        File[] files = new File[names.length];

        for (int i = 0; i < names.length; i++) {
            files[i] = new File(dir, names[i]);
        }

        return files;
    }

    /**
     * Collapses "." and ".." parts and repeated separators ('/' and '\\' both count) and writes the
     * path with the platform's separator. A ".." above the start of a relative path is kept; one
     * above the root of an absolute path is dropped. "a/./b/../c" gives "a/c".
     */
    public static String normalizePath(String path) {
        if (path == null) {
            return null;
        }

        path = path.replace('\\', '/');

        String prefix = "";
        int index = path.indexOf(':');

        // a Windows drive, e.g. "c:"
        if (index == 1) {
            prefix = path.substring(0, 2);
            path = path.substring(2);
        }

        boolean absolute = path.startsWith("/");
        boolean trailing = path.endsWith("/") && path.length() > 1;
        LinkedList parts = new LinkedList();
        String[] names = path.split("/");

        for (int i = 0; i < names.length; i++) {
            String name = names[i];

            if (name.length() == 0 || name.equals(".")) {
                continue;
            }

            if (name.equals("..")) {
                if (!parts.isEmpty() && !"..".equals(parts.getLast())) {
                    parts.removeLast();
                    continue;
                }

                if (absolute) {
                    continue;
                }
            }

            parts.add(name);
        }

        StringBuffer buf = new StringBuffer(prefix);

        if (absolute) {
            buf.append('/');
        }

        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) {
                buf.append('/');
            }

            buf.append(parts.get(i));
        }

        if (trailing && !parts.isEmpty()) {
            buf.append('/');
        }

        String result = buf.length() == 0 ? "." : buf.toString();

        return result.replace('/', File.separatorChar);
    }

    /**
     * Like normalizePath, for a path that is absolute: a relative one is first taken against the
     * current directory.
     */
    public static String normalizeAbsolutePath(String path) {
        if (path == null) {
            return null;
        }

        File file = new File(path);

        if (!file.isAbsolute()) {
            path = new File(getUserCurrentDir(), path).getAbsolutePath();
        }

        return normalizePath(path);
    }

    /**
     * The file of the normalized path.
     */
    public static File normalizeFile(String path) {
        return path == null ? null : new File(normalizePath(path));
    }

    /**
     * Whether dirOrJar holds the named resource: a file below the directory, or an entry of the
     * jar or zip file.
     */
    public static boolean resourceAvailable(File dirOrJar, String name) {
        if (dirOrJar == null || StringUtil.isEmpty(name)) {
            return false;
        }

        if (dirOrJar.isDirectory()) {
            return new File(dirOrJar, name).exists();
        }

        if (!dirOrJar.isFile()) {
            return false;
        }

        String entryName = name.replace('\\', '/');

        while (entryName.startsWith("/")) {
            entryName = entryName.substring(1);
        }

        ZipFile zip = null;

        try {
            zip = new ZipFile(dirOrJar);

            return zip.getEntry(entryName) != null || zip.getEntry(entryName + "/") != null;
        } catch (IOException e) {
            return false;
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
    }

    /**
     * Deletes a directory with everything in it; a file is just deleted, a missing one ignored.
     * 
     * @throws IOException if something could not be deleted
     */
    public static void deleteDirectory(File dir) throws IOException {
        if (dir == null || !dir.exists() && !isSymbolicLink(dir)) {
            return;
        }

        if (dir.isDirectory() && !isSymbolicLink(dir)) {
            File[] files = dir.listFiles();

            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    deleteDirectory(files[i]);
                }
            }
        }

        if (!dir.delete()) {
            throw new IOException("Unable to delete " + dir.getAbsolutePath());
        }
    }

    private static boolean isSymbolicLink(File file) {
        return java.nio.file.Files.isSymbolicLink(file.toPath());
    }

    /**
     * Writes the text in UTF-8, replacing the file and creating its parent directories.
     */
    public static void writeFile(File file, String content) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();

        if (parent != null) {
            parent.mkdirs();
        }

        Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");

        try {
            writer.write(content == null ? "" : content);
        } finally {
            writer.close();
        }
    }
}
