package com.alibaba.antx.util;

import java.io.File;

/**
 * A file that knows the directory it was made from: newFileObject(path) takes a relative path
 * against this one, and getRelativePath() gives the new file's path back relative to it.
 */
public class FileObject {

    private final File file;

    private final FileObject base;

    public FileObject(File file) {
        this(file, null);
    }

    private FileObject(File file, FileObject base) {
        String path = file.getAbsolutePath();

        // A path that still holds an expression (${...}) stays as given: no ".." collapses across it.
        this.file = path.indexOf("${") >= 0 ? new File(path) : FileUtil.normalizeFile(path);
        this.base = base;
    }

    public File getFile() {
        return file;
    }

    public String getAbsolutePath() {
        return file.getAbsolutePath();
    }

    /**
     * A file of a path relative to this one (taken as a directory), or of an absolute path. Null
     * or "" gives this directory itself.
     */
    public FileObject newFileObject(String path) {
        if (StringUtil.isEmpty(path)) {
            return new FileObject(file, this);
        }

        return new FileObject(FileUtil.getFile(getAbsolutePath(), path), this);
    }

    /**
     * The path relative to the directory this file was made from, with '/' separators, e.g.
     * "lib/a.jar"; "" for that directory itself. A file outside that directory, or one made without
     * a directory, gives its absolute path.
     */
    public String getRelativePath() {
        if (base == null) {
            return getAbsolutePath();
        }

        String basePath = base.getAbsolutePath();
        String path = getAbsolutePath();

        if (path.equals(basePath)) {
            return "";
        }

        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;

        if (path.startsWith(prefix)) {
            return path.substring(prefix.length()).replace(File.separatorChar, '/');
        }

        return path;
    }

    public String toString() {
        return getAbsolutePath();
    }
}
