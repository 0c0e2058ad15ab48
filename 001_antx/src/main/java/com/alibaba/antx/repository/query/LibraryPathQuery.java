/*
 * Builds a file path for one library type from the items returned by the inherited
 * doSelectLibraryItems. Each item first goes through an optional JEXL filter that uses the query
 * itself as the context, with path, uri and sometimes dep as variables. A URI is dropped if any of
 * its items fails the filter, unless ACCEPT_ALL is set. The paths of the remaining items are
 * canonicalized, checked for existence and placed between the extra before and after paths.
 * getClassPath and getLibraryPath return the result as a File array.
 */
package com.alibaba.antx.repository.query;

import com.alibaba.antx.AntxExpressionException;
import com.alibaba.antx.pom.project.Project;
import com.alibaba.antx.repository.module.ClassLibraryItem;
import com.alibaba.antx.repository.module.LibraryItem;
import com.alibaba.antx.repository.module.LibraryURI;
import com.alibaba.antx.util.FileUtil;
import com.alibaba.antx.util.StringUtil;
import com.alibaba.toolkit.util.collection.ArrayHashSet;
import com.alibaba.toolkit.util.typeconvert.Convert;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.jexl.Expression;
import org.apache.commons.jexl.ExpressionFactory;

/**
 * Library Path Query。用于取得某个项目的库文件路径列表。
 * 
 * @see com.alibaba.antx.repository.query.LibraryItemQuery
 */
public class LibraryPathQuery extends LibraryItemQuery {
    /**
     * Compiled filter expression, evaluated once per item in accept; null means every item is
     * accepted.
     */
    private Expression libraryPathFilter;

    /**
     * Canonical files placed ahead of the library paths; created on the first addBeforePath call,
     * so null means there are none.
     */
    private Set addBeforePath;

    private Set addAfterPath;

    public LibraryPathQuery() {
        super();
    }

    public LibraryPathQuery(Project project) {
        super(project);
    }

    public void setLibraryPathFilter(String expression) throws AntxExpressionException {
        try {
            this.libraryPathFilter = ExpressionFactory.createExpression(expression);
        } catch (Exception e) {
            throw new AntxExpressionException(e);
        }
    }

    /**
     * Splits the argument into path elements and stores each one in canonical form; an IOException
     * from getCanonicalFile propagates, and elements added before the failure stay in the set.
     */
    public void addBeforePath(String path) throws IOException {
        if (this.addBeforePath == null) {
            this.addBeforePath = new ArrayHashSet();
        }

        String[] pathElements = StringUtil.splitPath(path);

        for (int i = 0; i < pathElements.length; i++) {
            this.addBeforePath.add(new File(pathElements[i]).getCanonicalFile());
        }
    }

    /**
     * Works like addBeforePath, but these entries go after the library paths.
     */
    public void addAfterPath(String path) throws IOException {
        if (this.addAfterPath == null) {
            this.addAfterPath = new ArrayHashSet();
        }

        String[] pathElements = StringUtil.splitPath(path);

        for (int i = 0; i < pathElements.length; i++) {
            this.addAfterPath.add(new File(pathElements[i]).getCanonicalFile());
        }
    }

    public AntxPath doSelectLibraryPath(String type) throws QueryException {
        Collection libraryItems = doSelectLibraryItems();

        // 如果有任何Library URI被“排斥”，那么就不接受该URI

        Set acceptedURIs = new HashSet();
        Set deniedURIs = new HashSet();

        // First pass: records each item's URI as accepted or denied. A URI with several items can
        // end up in both sets.
        for (Iterator i = libraryItems.iterator(); i.hasNext();) {
            LibraryItem libraryItem = (LibraryItem) i.next();
            LibraryURI libraryURI = libraryItem.getLibrary().getURI();

            if (accept(libraryItem, type)) {
                acceptedURIs.add(libraryURI);
            } else {
                deniedURIs.add(libraryURI);
            }
        }

        // Unless ACCEPT_ALL is set, a URI found in both sets is rejected. For example, if URI u
        // has one item the filter passes and one it rejects, u is removed here and none of its
        // items add a path.
        if (!hasOption(QueryOption.ACCEPT_ALL)) {
            for (Iterator i = acceptedURIs.iterator(); i.hasNext();) {
                LibraryURI uri = (LibraryURI) i.next();

                if (deniedURIs.contains(uri)) {
                    i.remove();
                }
            }
        }

        Set path = new ArrayHashSet();

        if (this.addBeforePath != null) {
            path.addAll(this.addBeforePath);
        }

        // Second pass goes through the items in their original order and adds a path only for
        // items whose URI survived; items with no path for this type are skipped without error.
        for (Iterator i = libraryItems.iterator(); i.hasNext();) {
            LibraryItem libraryItem = (LibraryItem) i.next();

            if (!acceptedURIs.contains(libraryItem.getLibrary().getURI())) {
                continue;
            }

            String libraryPathString = libraryItem.getPath(type);

            if (libraryPathString != null) {
                try {
                    // The canonical file is wrapped together with its item, so the path entry
                    // still refers to the item it came from.
                    File libraryPath = new FileWrapper(new File(libraryPathString).getCanonicalFile(), libraryItem);

                    // A missing path fails the whole query unless IGNORE_NON_EXISTENT_PATH is set
                    // or the item's optional property converts to true.
                    if (!hasOption(QueryOption.IGNORE_NON_EXISTENT_PATH) && !libraryPath.exists()
                            && !Convert.asBoolean(libraryItem.getProperty("optional"))) {
                        throw new LibraryPathNotFoundException("Library path " + libraryPath + " not found",
                                libraryPath.getAbsolutePath());
                    }

                    path.add(libraryPath);
                } catch (IOException e) {
                    throw new QueryException(e);
                }
            }
        }

        if (this.addAfterPath != null) {
            path.addAll(this.addAfterPath);
        }

        return new AntxPath(path);
    }

    /**
     * Puts the item's variables in place, then evaluates the filter with this query as the JEXL
     * context; the result is coerced by Convert.asBoolean, and any evaluation error becomes a
     * QueryException.
     */
    private boolean accept(LibraryItem libraryItem, String type) throws QueryException {
        boolean accept;

        if (this.libraryPathFilter == null) {
            accept = true;
        } else {
            populateContext(libraryItem, type);

            try {
                accept = Convert.asBoolean(this.libraryPathFilter.evaluate(this));
            } catch (Exception e) {
                throw new QueryException(e);
            }
        }

        return accept;
    }

    /**
     * Resets the context, then puts path as a helper that reads its path only when used. For a
     * LibraryItemWrapper, dep and uri come from the wrapper; for other items only uri is put,
     * taken from the library.
     */
    private void populateContext(LibraryItem libraryItem, String type) {
        initializeContext();

        getVars().put("path", new LibraryPathHelper(libraryItem, type));

        if (libraryItem instanceof LibraryItemWrapper) {
            LibraryItemWrapper wrapper = (LibraryItemWrapper) libraryItem;

            getVars().put("dep", wrapper.getDependency());
            getVars().put("uri", wrapper.getLibraryURI());
        } else {
            getVars().put("uri", libraryItem.getLibrary().getURI());
        }
    }

    /**
     * Shortcut for the CLASS_PATH type.
     */
    public File[] getClassPath() throws QueryException {
        return getLibraryPath(ClassLibraryItem.CLASS_PATH);
    }

    public File[] getLibraryPath(String type) throws QueryException {
        AntxPath path = doSelectLibraryPath(type);

        return path.listFiles();
    }

    /**
     * Bound to filter expressions as path. It reads the item's path for the type on first use and
     * caches it; a null path is not cached, so it is looked up again on every call.
     */
    public class LibraryPathHelper {
        private LibraryItem libraryItem;

        private String type;

        private String pathString;

        private File pathFile;

        public LibraryPathHelper(LibraryItem libraryItem, String type) {
            this.libraryItem = libraryItem;
            this.type = type;
        }

        /**
         * Splits the argument into names and returns true on the first name that
         * FileUtil.resourceAvailable finds under the path; it returns false when the item has no
         * path for this type or no name matches.
         */
        public boolean contains(String files) {
            if (getPathFile() != null) {
                String[] filenames = StringUtil.split(files);

                for (int i = 0; i < filenames.length; i++) {
                    if (FileUtil.resourceAvailable(getPathFile(), filenames[i])) {
                        return true;
                    }
                }
            }

            return false;
        }

        private String getPath() {
            if (pathString == null) {
                pathString = libraryItem.getPath(type);
            }

            return pathString;
        }

        private File getPathFile() {
            if (pathFile == null && getPath() != null) {
                pathFile = new File(getPath());
            }

            return pathFile;
        }

        @Override
        public String toString() {
            return getPath();
        }
    }
}
