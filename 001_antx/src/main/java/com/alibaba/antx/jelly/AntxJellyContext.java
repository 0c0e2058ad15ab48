/*
 * A Jelly context that, when built as a root, registers the jeez, antx and repository tag
 * libraries and resolves each variable lookup in a fixed order: the CTX_ANTX_CONTEXT name returns
 * the context itself, then this context's own variables, then the parent chain, then the current
 * Section of the project stored under CTX_POM. Any value found that is an Expression is evaluated
 * against this context before it is returned. The typed getters convert the resolved value with
 * Convert. The setters store the session, project, output and flags under AntxConstant keys, where
 * the same lookup path finds them again.
 */
package com.alibaba.antx.jelly;

import com.alibaba.antx.AntxConstant;
import com.alibaba.antx.AntxException;
import com.alibaba.antx.AntxSession;
import com.alibaba.antx.jelly.tag.antx.AntxTagLibrary;
import com.alibaba.antx.jelly.tag.jeez.AntxJeezTagLibrary;
import com.alibaba.antx.pom.build.Section;
import com.alibaba.antx.pom.project.Project;
import com.alibaba.antx.repository.RepositoryManager;
import com.alibaba.antx.repository.tag.RepositoryTagLibrary;
import com.alibaba.toolkit.util.typeconvert.Convert;
import com.werken.werkz.WerkzProject;

import java.util.Iterator;

import org.apache.commons.grant.GrantProject;
import org.apache.commons.jelly.JellyContext;
import org.apache.commons.jelly.TagLibrary;
import org.apache.commons.jelly.XMLOutput;
import org.apache.commons.jelly.expression.Expression;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Antx jelly context.
 */
public class AntxJellyContext extends JellyContext {
    private final static Log log = LogFactory.getLog(AntxJellyContext.class);

    /**
     * Only this root constructor registers the tag libraries; the child constructor below only
     * links to its parent.
     */
    public AntxJellyContext() {
        initializeContext();
    }

    public AntxJellyContext(AntxJellyContext parent) {
        super(parent);
    }

    /**
     * Every child is created as an AntxJellyContext because the lookup methods cast getParent() to
     * this class; a parent of another type would raise ClassCastException there.
     */
    protected JellyContext createChildContext() {
        return new AntxJellyContext(this);
    }

    /**
     * Initialize the antx jelly context.
     */
    protected void initializeContext() {
        final AntxJeezTagLibrary jeezTagLib = new AntxJeezTagLibrary();

        // One shared jeez library instance is registered under every URI listed in
        // XMLNS_JEEZ_TAGLIB.
        for (Iterator i = AntxConstant.XMLNS_JEEZ_TAGLIB.iterator(); i.hasNext();) {
            String uri = (String) i.next();

            registerTagLibrary(uri, jeezTagLib);
        }

        // antx tag library.
        registerTagLibrary(AntxConstant.XMLNS_ANTX_TAGLIB, new AntxTagLibrary());

        // repository tag library.
        registerTagLibrary(AntxConstant.XMLNS_REPOSITORY_TAGLIB, new RepositoryTagLibrary());
    }

    /**
     * Registration keeps the first library bound to a URI: if the URI is already registered, the
     * new library is dropped instead of replacing it.
     */
    public void registerTagLibrary(String namespaceURI, TagLibrary taglib) {
        if (!isTagLibraryRegistered(namespaceURI)) {
            super.registerTagLibrary(namespaceURI, taglib);
        }
    }

    public void registerTagLibrary(String namespaceURI, String className) {
        if (!isTagLibraryRegistered(namespaceURI)) {
            super.registerTagLibrary(namespaceURI, className);
        }
    }

    /**
     * The parent is consulted only when isInherit() is true. The parent is searched with
     * findVariableNoSection, so sections are checked once, here, using this context's project. For
     * example, if the name is absent here and inherit is false, lookup goes straight to the
     * current section.
     */
    public Object getVariable(String name) {
        if (AntxConstant.CTX_ANTX_CONTEXT.equals(name)) {
            return this;
        }

        Object value = getVariables().get(name);

        if (value == null && isInherit()) {
            AntxJellyContext parent = (AntxJellyContext) getParent();

            if (parent != null) {
                value = parent.findVariableNoSection(name);
            }
        }

        // use value from current section
        if (value == null) {
            // getProject reads through super.getVariable, so finding the project never re-enters
            // this method on this context.
            Project project = getProject();

            if (project != null) {
                Section section = project.getCurrentSection();

                if (section != null) {
                    value = section.get(name);
                }
            }
        }

        // Expressions stored as variables or as section values are evaluated on every lookup, not
        // cached, so they reflect the context's state at each call.
        if (value instanceof Expression) {
            value = ((Expression) value).evaluate(this);
        }

        return value;
    }

    /**
     * Unlike getVariable, this method searches the parent chain whether or not isInherit() is set,
     * and it logs each result at debug level.
     */
    public Object findVariable(String name) {
        if (AntxConstant.CTX_ANTX_CONTEXT.equals(name)) {
            return this;
        }

        Object value = getVariables().get(name);

        // find in parent context
        if (value == null && getParent() != null) {
            value = ((AntxJellyContext) getParent()).findVariableNoSection(name);
        }

        // use value from current section
        if (value == null) {
            Project project = getProject();

            if (project != null) {
                Section section = project.getCurrentSection();

                if (section != null) {
                    value = section.get(name);
                }

                // A section value that is an Expression is evaluated here. The check below
                // evaluates again only if that result is itself an Expression.
                if (value instanceof Expression) {
                    value = ((Expression) value).evaluate(this);
                }
            }
        }

        if (value instanceof Expression) {
            value = ((Expression) value).evaluate(this);
        }

        if (log.isDebugEnabled()) {
            log.debug("findVariable: " + name + " value: " + value);
        }

        return value;
    }

    /**
     * Walks only the variable maps up the parent chain, with no section lookup; recursion stops at
     * the root, where getParent() is null. Each level evaluates an Expression it returns against
     * itself, so an expression is evaluated against the context that holds it.
     */
    public Object findVariableNoSection(String name) {
        if (AntxConstant.CTX_ANTX_CONTEXT.equals(name)) {
            return this;
        }

        // find in this context
        Object value = getVariables().get(name);

        // find in parent
        if (value == null && getParent() != null) {
            value = ((AntxJellyContext) getParent()).findVariableNoSection(name);
        }

        if (value instanceof Expression) {
            value = ((Expression) value).evaluate(this);
        }

        if (log.isDebugEnabled()) {
            log.debug("findVariable: " + name + " value: " + value);
        }

        return value;
    }

    /**
     * The typed accessors all go through getVariable, so they see inherited values, section values
     * and evaluated expressions, not just this context's own map.
     */
    public String getString(String name) {
        return Convert.asString(getVariable(name), null);
    }

    public boolean getBoolean(String name) {
        return Convert.asBoolean(getVariable(name));
    }

    public int evaluateAsInt(String name) {
        return Convert.asInt(getVariable(name));
    }

    public double evaluateAsDouble(String name) {
        return Convert.asDouble(getVariable(name));
    }

    public Object evaluateAsType(String name, Class type) {
        return Convert.asType(getVariable(name), type);
    }

    /**
     * The repository manager is stored alongside the session so that getRepositoryManager can read
     * it directly; a null session throws NullPointerException here.
     */
    public void setAntxSession(AntxSession antxSession) {
        setVariable(AntxConstant.CTX_SESSION, antxSession);
        setVariable(AntxConstant.CTX_REPOSITORY_MANAGER, antxSession.getRepositoryManager());
    }

    /**
     * This and the other object getters use super.getVariable, which skips the section fallback,
     * the expression evaluation and the self-reference shortcut of the override.
     */
    public AntxSession getAntxSession() {
        return (AntxSession) super.getVariable(AntxConstant.CTX_SESSION);
    }

    public void setProject(Project project) throws AntxException {
        setVariable(AntxConstant.CTX_POM, project);
    }

    public Project getProject() {
        return (Project) super.getVariable(AntxConstant.CTX_POM);
    }

    public String getAntxHome() {
        return getString(AntxConstant.CTX_ANTX_HOME);
    }

    public String getAntxHomeLocal() {
        return getString(AntxConstant.CTX_ANTX_HOME_LOCAL);
    }

    public String getPluginDir() {
        return getString(AntxConstant.CTX_ANTX_PLUGIN);
    }

    public String getPluginDirLocal() {
        return getString(AntxConstant.CTX_ANTX_PLUGIN_LOCAL);
    }

    public String getUnpackedPluginDir() {
        return getString(AntxConstant.CTX_ANTX_PLUGIN_UNPACKED);
    }

    public String getRepositoryDir() {
        return getString(AntxConstant.CTX_ANTX_REPOSITORY);
    }

    public String getRepositoryDirLocal() {
        return getString(AntxConstant.CTX_ANTX_REPOSITORY_LOCAL);
    }

    public void setXMLOutput(XMLOutput output) {
        setVariable(AntxConstant.CTX_ANTX_XML_OUTPUT, output);
    }

    public XMLOutput getXMLOutput() {
        return (XMLOutput) super.getVariable(AntxConstant.CTX_ANTX_XML_OUTPUT);
    }

    public boolean isEmacsMode() {
        return getBoolean(AntxConstant.CTX_EMACS_MODE);
    }

    /**
     * The flag is stored as a Boolean and read back through getBoolean and getVariable, so a
     * parent or the current section can supply it when it is not set here.
     */
    public void setEmacsMode(boolean emacsMode) {
        setVariable(AntxConstant.CTX_EMACS_MODE, new Boolean(emacsMode));
    }

    public boolean isDebugMode() {
        return getBoolean(AntxConstant.CTX_DEBUG_MODE);
    }

    public void setDebugMode(boolean debugMode) {
        setVariable(AntxConstant.CTX_DEBUG_MODE, new Boolean(debugMode));
    }

    public WerkzProject getWerkzProject() {
        return (WerkzProject) super.getVariable(AntxConstant.CTX_WERKZ_PROJECT);
    }

    /**
     * Stored under two keys so that scripts can reach the Ant project by either name.
     */
    public void setAntProject(GrantProject antProject) {
        setVariable(AntxConstant.CTX_ANT_PROJECT, antProject);

        // set Ant project also as variable
        setVariable(AntxConstant.CTX_ANT_PROJECT_SHORT, antProject);
    }

    public GrantProject getAntProject() {
        return (GrantProject) super.getVariable(AntxConstant.CTX_ANT_PROJECT);
    }

    public void setUserCurrentDir(String currentDir) {
        setVariable(AntxConstant.CTX_USER_CURRENT_DIR, currentDir);
    }

    public String getUserCurrentDir() {
        return getString(AntxConstant.CTX_USER_CURRENT_DIR);
    }

    public String getBasedir() {
        return getString(AntxConstant.CTX_BASEDIR);
    }

    public RepositoryManager getRepositoryManager() {
        return (RepositoryManager) super.getVariable(AntxConstant.CTX_REPOSITORY_MANAGER);
    }

    /**
     * An unset profile name yields an empty string, never null; getSectionName below follows the
     * same rule.
     */
    public String getProfileName() {
        final String profileName = getString(AntxConstant.CTX_PROFILE_NAME);

        return (profileName == null ? "" : profileName);
    }

    public void setProfileName(String profileName) {
        setVariable(AntxConstant.CTX_PROFILE_NAME, profileName);
    }

    public String getSectionName() {
        final String sectionName = getString(AntxConstant.CTX_SECTION_NAME);

        return (sectionName == null ? "" : sectionName);
    }

    public void setSectionName(String sectionName) {
        setVariable(AntxConstant.CTX_SECTION_NAME, sectionName);
    }
}
