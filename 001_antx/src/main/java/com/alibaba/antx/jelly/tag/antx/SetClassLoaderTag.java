package com.alibaba.antx.jelly.tag.antx;

import org.apache.commons.jelly.JellyTagException;
import org.apache.commons.jelly.MissingAttributeException;
import org.apache.commons.jelly.XMLOutput;
import org.apache.tools.ant.AntClassLoader;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.Path;

/**
 * Run the tag body with a class loader for the given classpath as the
 * current thread's context class loader, restoring the original class loader
 * at the exit of the tag.
 *
 */
public class SetClassLoaderTag extends AntxTagSupport {
    private String classpath;

    public void setClasspath(String str) {
        this.classpath = str;
    }

    public void doTag(XMLOutput output) throws JellyTagException {
        if (classpath == null) {
            throw new MissingAttributeException("classpath");
        }

        ClassLoader currentLoader = Thread.currentThread().getContextClassLoader();
        Project antProject = getAntxContext().getAntProject();
        Path antPath = new Path(antProject, classpath);
        // The current context loader becomes the parent. The final true is AntClassLoader's
        // parentFirst flag, so classes the parent can load win.
        AntClassLoader loader = new AntClassLoader(currentLoader, antProject, antPath, true);

        try {
            Thread.currentThread().setContextClassLoader(loader);
            invokeBody(output);
        } finally {
            // Restored in finally, so an exception from the body does not leave the thread on the
            // new loader; the loader's jar files and its listener on the Ant project are released.
            Thread.currentThread().setContextClassLoader(currentLoader);
            loader.cleanup();
        }
    }
}
