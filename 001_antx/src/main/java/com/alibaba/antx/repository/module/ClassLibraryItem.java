/*
 * Extends the component item, whose single path serves as the class path, with a source path and a
 * documentation path. Each setter keeps the raw string together with its parsed Jelly expression.
 * evaluate turns all three expressions into absolute paths for a project, and getRuleSet lets a
 * digester fill the two extra paths from child elements. save writes the paths back relative to a
 * base directory, delete removes their files, and getPath(String) selects any path by type name.
 */
package com.alibaba.antx.repository.module;

import com.alibaba.antx.AntxExpressionException;
import com.alibaba.antx.pom.project.Project;
import com.alibaba.antx.util.FileObject;
import com.alibaba.antx.util.SimpleXMLWriter;
import com.alibaba.antx.util.StringUtil;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.RuleSet;
import org.apache.commons.digester.RuleSetBase;
import org.apache.commons.jelly.expression.Expression;
import org.xml.sax.SAXException;

/**
 * Class library item class
 * 
 * 
 */
public class ClassLibraryItem extends ComponentLibraryItem {

    /**
     * The two path names serve as child element names in getRuleSet and save, and as keys for
     * getPath(String); CLASS_PATH is only a key.
     */
    public static final String CLASS_PATH = "class-path";

    public static final String SOURCE_PATH = "source-path";

    public static final String DOCUMENTATION_PATH = "documentation-path";

    private String sourcePath;

    private String documentationPath;

    private Expression sourcePathExpression;

    private Expression documentationPathExpression;

    public String getSourcePath() {
        // An empty string reads as unset, so callers see null for both null and "".
        return StringUtil.isEmpty(sourcePath) ? null : sourcePath;
    }

    public void setSourcePath(String sourcePath) throws AntxExpressionException {
        this.sourcePath = sourcePath;
        // The expression is parsed here, so a malformed expression fails in the setter rather than
        // in evaluate; a null path is parsed as "".
        this.sourcePathExpression = getExpression(sourcePath);
    }

    public String getDocumentationPath() {
        return StringUtil.isEmpty(documentationPath) ? null : documentationPath;
    }

    public void setDocumentationPath(String documentationPath)
            throws AntxExpressionException {
        this.documentationPath = documentationPath;
        this.documentationPathExpression = getExpression(documentationPath);
    }

    /**
     * @see com.alibaba.antx.repository.module.LibraryItem#evaluate(Project)
     */
    public LibraryItem evaluate(Project project) throws AntxExpressionException {
        ClassLibraryItem libraryItem = (ClassLibraryItem) super
                .evaluate(project);
        // A result that is null or empty stays unset; any other result is made absolute through
        // the module's base directory, and that absolute string is parsed again by the setter.
        libraryItem.setSourcePath(evaluateAsFullPath(project,
                sourcePathExpression));
        libraryItem.setDocumentationPath(evaluateAsFullPath(project,
                documentationPathExpression));
        return libraryItem;
    }

    /**
     * @see com.alibaba.antx.repository.module.LibraryItem#getRuleSet()
     */
    public RuleSet getRuleSet() {
        final RuleSet baseRuleSet = super.getRuleSet();
        return new RuleSetBase() {
            public void addRuleInstances(Digester digester) {
                // The match at the moment this rule set is added is the item element's own
                // pattern, so the base "path" rule and these setters bind to its direct child
                // elements.
                String prefix = digester.getMatch();
                digester.addRuleSet(baseRuleSet);
                digester.addBeanPropertySetter(prefix + "/" + SOURCE_PATH,
                        "sourcePath");
                digester.addBeanPropertySetter(prefix + "/"
                        + DOCUMENTATION_PATH, "documentationPath");
            }
        };
    }

    /**
     * @see com.alibaba.antx.repository.module.LibraryItem#save(com.alibaba.antx.util.SimpleXMLWriter,
     *      FileObject)
     */
    public void save(SimpleXMLWriter xml, FileObject basedir)
            throws SAXException {
        super.save(xml, basedir);
        // Paths go out relative to basedir, the reverse of the absolute form from evaluate, and an
        // unset path writes no element.
        if (!StringUtil.isEmpty(getSourcePath())) {
            xml.processElement(SOURCE_PATH, basedir.newFileObject(
                    getSourcePath()).getRelativePath());
        }
        if (!StringUtil.isEmpty(getDocumentationPath())) {
            xml.processElement(DOCUMENTATION_PATH, basedir.newFileObject(
                    getDocumentationPath()).getRelativePath());
        }
    }

    /**
     * @see com.alibaba.antx.repository.module.ComponentLibraryItem#delete(FileObject)
     */
    public void delete(FileObject basedir) {
        super.delete(basedir);
        delete(basedir, getSourcePath());
        delete(basedir, getDocumentationPath());
    }

    /**
     * @see com.alibaba.antx.repository.module.LibraryItem#getPath(java.lang.String)
     */
    public String getPath(String type) {
        // Type names compare case-insensitively; any other type falls through to the component
        // lookup, which knows only "path" and otherwise returns null.
        if (SOURCE_PATH.equalsIgnoreCase(type))
            return getSourcePath();
        if (DOCUMENTATION_PATH.equalsIgnoreCase(type))
            return getDocumentationPath();
        if (CLASS_PATH.equalsIgnoreCase(type))
            return getPath();
        return super.getPath(type);
    }

}
