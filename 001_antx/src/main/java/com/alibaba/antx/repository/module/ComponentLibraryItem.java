package com.alibaba.antx.repository.module;

import com.alibaba.antx.AntxExpressionException;
import com.alibaba.antx.jelly.AntxExpressionFactory;
import com.alibaba.antx.pom.project.Project;
import com.alibaba.antx.util.FileObject;
import com.alibaba.antx.util.SimpleXMLWriter;
import com.alibaba.antx.util.StringUtil;
import com.alibaba.toolkit.util.typeconvert.Convert;

import java.io.File;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.RuleSet;
import org.apache.commons.digester.RuleSetBase;
import org.apache.commons.jelly.expression.CompositeExpression;
import org.apache.commons.jelly.expression.Expression;
import org.xml.sax.SAXException;

/**
 * Component library item class
 * 
 * 
 */
public class ComponentLibraryItem extends LibraryItem {

    /**
     * Component path
     */
    private String path;

    /**
     * Path expression
     */
    private Expression pathExpression;

    /**
     * Get the path expression
     * 
     * @return the path
     */
    public String getPath() {
        // An empty string counts as unset, so callers only ever see null or a non-empty path.
        return StringUtil.isEmpty(path) ? null : path;
    }

    /**
     * Set the path expression
     * 
     * @param path
     *            the path expression to set
     * @throws AntxExpressionException 
     */
    public void setPath(String path) throws AntxExpressionException {
        this.path = path;
        this.pathExpression = getExpression(path);
    }

    /**
     * Evaluate the library item and return the result item
     * 
     * @param project
     *            Project providing the evaluation context
     * @return The evaluated library item
     * @throws AntxExpressionException 
     */
    public LibraryItem evaluate(Project project) throws AntxExpressionException {
        ComponentLibraryItem libraryItem = (ComponentLibraryItem) super
                .evaluate(project);
        // The copy receives an absolute path resolved against the module directory, not the raw
        // expression text.
        libraryItem.setPath(evaluateAsFullPath(project, pathExpression));
        return libraryItem;
    }

    /**
     * Get rule set
     * 
     * @return Rule set
     */
    public RuleSet getRuleSet() {
        return new RuleSetBase() {
            public void addRuleInstances(Digester digester) {
                String prefix = digester.getMatch();
                // The pattern is built from the current match, so it applies under whatever item
                // element created this object.
                digester.addBeanPropertySetter(prefix + "/path", "path");
            }
        };
    }

    /**
     * @see com.alibaba.antx.repository.module.LibraryItem#save(com.alibaba.antx.util.SimpleXMLWriter,
     *      FileObject)
     */
    public void save(SimpleXMLWriter xml, FileObject basedir)
            throws SAXException {
        // Stored relative to basedir, so the descriptor stays valid if the module directory moves.
        if (!StringUtil.isEmpty(getPath())) {
            xml.processElement("path", basedir.newFileObject(getPath())
                    .getRelativePath());
        }
    }

    /**
     * @see com.alibaba.antx.repository.module.LibraryItem#delete(com.alibaba.antx.util.FileObject)
     */
    public void delete(FileObject basedir) {
        delete(basedir, getPath());
    }

    /**
     * Delete the path
     * 
     * @param basedir
     *            Base directory
     * @param path
     *            Path expression
     */
    protected static void delete(FileObject basedir, String path) {
        // A null or empty path is a no-op.
        if (StringUtil.isEmpty(path))
            return;
        // Only a path whose absolute form lies under the base directory is removed.
        String targetPrefix = basedir.getAbsolutePath() + File.separator;
        path = basedir.newFileObject(path).getAbsolutePath();
        if (path.startsWith(targetPrefix)) {
            new File(path).delete();
        }
    }

    /**
     * Evaluate a path expression
     * 
     * @param expression
     *            the expression to evaluate
     */
    protected String evaluateAsFullPath(Project project, Expression expression) {
        // An unset expression yields null, so an unset path stays unset after evaluation.
        if (expression == null)
            return null;
        String path = Convert
                .asString(expression.evaluate(project.getContext()), null);
        // An empty result, e.g. of an empty path element, is unset too.
        if (StringUtil.isEmpty(path))
            return null;
        // A relative result is taken relative to the directory of the module file.
        return getLibrary().getModule().getBasedir().newFileObject(path)
                .getAbsolutePath();
    }

    protected Expression getExpression(String expression)
            throws AntxExpressionException {
        // A null text is parsed as an empty expression, so setters never store a null expression.
        // Any parse error is wrapped.
        expression = (expression == null) ? "" : expression;
        try {
            return CompositeExpression.parse(expression, AntxExpressionFactory
                    .getInstance());
        } catch (Exception e) {
            throw new AntxExpressionException(e);
        }
    }

    /**
     * @see com.alibaba.antx.repository.module.LibraryItem#getPath(java.lang.String)
     */
    public String getPath(String type) {
        // Only "path" is known here, case-insensitively. Every other type yields null.
        if ("path".equalsIgnoreCase(type))
            return getPath();
        return null;
    }
}
