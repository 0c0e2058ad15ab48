/*
 * Builds the Ant project that a POM's Jelly context uses for Ant tasks. build() creates a
 * GrantProject and a build listener that follows the context's output, debug and emacs settings,
 * and bases the project at the descriptor's directory. It registers two class loaders taken from
 * class-world realms, then binds the project back into the context and the Ant tag library.
 * createAntClassLoader adapts each realm loader to the AntClassLoader type these references hold.
 */
package com.alibaba.antx;

import com.alibaba.antx.jelly.AntxBuildListener;
import com.alibaba.antx.pom.project.Project;
import com.werken.classworlds.NoSuchRealmException;

import org.apache.commons.grant.GrantProject;
import org.apache.commons.jelly.tags.ant.AntTagLibrary;
import org.apache.commons.jelly.tags.ant.JellyPropsHandler;
import org.apache.tools.ant.AntClassLoader;
import org.apache.tools.ant.types.Path;

public class AntProjectBuilder {

    public static GrantProject build(Project pom) throws AntxException {

        AntxBuildListener listener = new AntxBuildListener(pom.getContext().getXMLOutput());
        listener.setDebug(pom.getContext().isDebugMode());
        listener.setEmacsMode(pom.getContext().isEmacsMode());

        GrantProject project = new GrantProject();
        // Ant's set-if-undefined property writes pass through here: the value is written only when
        // the Jelly context has no variable of that name and the user-properties test fails, so an
        // existing context variable is not overwritten.
        project.setPropsHandler(new JellyPropsHandler(pom.getContext()) {
            public void setPropertyIfUndefinedByUser(String key, String value) {
                if (false == getUserProperties().contains(key)
                        && pom.getContext().getVariable(key) == null) {

                    setProperty(key, value);
                }
            }
        });
        project.init();
        project.setBaseDir(pom.getDescriptorFile().getParentFile());
        project.addBuildListener(listener);

        try {
            // A missing realm is rethrown as AntxException, so build() fails before the project is
            // stored in the context.
            project.addReference(
                "classloader.root",
                createAntClassLoader(
                    AntxUtil.getClassWorld().getRealm(AntxConstant.CLASS_LOADER_ROOT).getClassLoader(),
                    project));
            project.addReference(
                "classloader.antx",
                createAntClassLoader(
                    AntxUtil.getClassWorld().getRealm(AntxConstant.CLASS_LOADER_ANTX).getClassLoader(),
                    project));
        } catch (NoSuchRealmException e) {
            throw new AntxException(e);
        }

        pom.getContext().setAntProject(project);

        // initialize ant tag library context
        AntTagLibrary.setProject(pom.getContext(), project);

        return project;
    }

    private static AntClassLoader createAntClassLoader(
            final ClassLoader classLoader, final GrantProject project) {

        // A realm loader that already is an AntClassLoader is returned as is; otherwise it is
        // wrapped with an empty Path, so classes are reached only through the wrapped loader.
        if (classLoader instanceof AntClassLoader) {
            return (AntClassLoader) classLoader;
        }

        Path classpath = new Path(project);
        return new AntClassLoader(classLoader, project, classpath, false);
    }

}
