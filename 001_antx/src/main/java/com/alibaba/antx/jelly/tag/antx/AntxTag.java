/*
 * Jelly tag that loads a project from a descriptor file through the Antx session and then asks the
 * session to attain that project's goals. The descriptor path is resolved against the context's
 * base directory when the attribute is set. doTag requires the descriptor, and any AntxException
 * from loading is rethrown as a JellyTagException. A failure while attaining goals goes to the
 * overridable processException, which rethrows it unless ignoreFailures is true.
 */
package com.alibaba.antx.jelly.tag.antx;

import com.alibaba.antx.AntxException;
import com.alibaba.antx.AntxSession;
import com.alibaba.antx.pom.project.Project;
import com.alibaba.antx.util.FileUtil;

import java.io.File;

import org.apache.commons.jelly.JellyTagException;
import org.apache.commons.jelly.MissingAttributeException;
import org.apache.commons.jelly.XMLOutput;

public class AntxTag extends AntxTagSupport {
    /**
     * Absolute or basedir-resolved file; null until setDescriptor is called.
     */
    private File descriptor;

    private String goals;

    private boolean ignoreFailures;

    public String getDescriptor() {
        return descriptor == null ? null : descriptor.getAbsolutePath();
    }

    /**
     * Resolves at set time, so the tag's context must already be an AntxJellyContext with a base
     * directory when this attribute is applied.
     */
    public void setDescriptor(String descriptor) {
        this.descriptor = FileUtil.getFile(getAntxContext().getBasedir(), descriptor);
    }

    public String getGoals() {
        return goals;
    }

    public void setGoals(String goals) {
        this.goals = goals;
    }

    public boolean isIgnoreFailures() {
        return ignoreFailures;
    }

    public void setIgnoreFailures(boolean ignoreFailures) {
        this.ignoreFailures = ignoreFailures;
    }

    public void doTag(XMLOutput output) throws JellyTagException {
        // A missing descriptor attribute is reported before the session is touched.
        if (getDescriptor() == null) {
            throw new MissingAttributeException("descriptor");
        }

        AntxSession antxSession = getAntxContext().getAntxSession();

        Project project = null;

        try {
            project = antxSession.getProject(descriptor, true);
        } catch (AntxException e) {
            throw new JellyTagException(e);
        }

        attainGoals(project);
    }

    protected void attainGoals(Project project) throws JellyTagException {
        AntxSession antxSession = getAntxContext().getAntxSession();
        // The goals string is handed over unchanged and is null when the attribute was not given.
        project.setGoalNames(getGoals());

        try {
            antxSession.attainGoals(project);
        } catch (AntxException e) {
            processException(project, e);
        }
    }

    /**
     * When failures are ignored, the exception is dropped and the tag finishes normally.
     */
    protected void processException(Project project, Exception e) throws JellyTagException {
        if (!isIgnoreFailures()) {
            throw new JellyTagException(e);
        }
    }
}
