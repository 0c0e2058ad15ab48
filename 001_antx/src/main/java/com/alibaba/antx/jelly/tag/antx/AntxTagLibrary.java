/*
 * Extends the core Jelly tag library with eight more tag names, each mapped to a tag class in this
 * package. Each class is looked up by name only when its static field is still null. The result is
 * cached in that static field, which is shared by every instance, so later constructions reuse it.
 * Tag names differ from class names in several cases, for example "profile" maps to SetProfileTag
 * and "classloader" maps to SetClassLoaderTag.
 */
package com.alibaba.antx.jelly.tag.antx;

import org.apache.commons.jelly.tags.core.CoreTagLibrary;

public class AntxTagLibrary extends CoreTagLibrary {
    /**
     * Cached class objects; null until the first constructor call loads them.
     */
    static Class setProfileTagClass = null;

    static Class setSectionTagClass = null;

    static Class antxTagClass = null;

    static Class setCallerTagClass = null;

    static Class reactorTagClass = null;

    static Class registerTagLibraryTagClass = null;

    static Class setClassLoaderTagClass = null;

    static Class evalTagClass = null;

    public AntxTagLibrary() {
        if (setProfileTagClass == null) {
            setProfileTagClass =
                    loadClass("com.alibaba.antx.jelly.tag.antx.SetProfileTag");
        }

        registerTag("profile", setProfileTagClass);

        if (setSectionTagClass == null) {
            setSectionTagClass =
                    loadClass("com.alibaba.antx.jelly.tag.antx.SetSectionTag");
        }

        registerTag("section", setSectionTagClass);

        if (antxTagClass == null) {
            antxTagClass =
                    loadClass("com.alibaba.antx.jelly.tag.antx.AntxTag");
        }

        registerTag("antx", antxTagClass);

        if (setCallerTagClass == null) {
            setCallerTagClass =
                    loadClass("com.alibaba.antx.jelly.tag.antx.SetCallerTag");
        }

        registerTag("setCaller", setCallerTagClass);

        if (reactorTagClass == null) {
            reactorTagClass =
                    loadClass("com.alibaba.antx.jelly.tag.antx.ReactorTag");
        }

        registerTag("reactor", reactorTagClass);

        if (registerTagLibraryTagClass == null) {
            registerTagLibraryTagClass =
                    loadClass("com.alibaba.antx.jelly.tag.antx.RegisterTagLibraryTag");
        }

        registerTag("registerTagLibrary", registerTagLibraryTagClass);

        if (setClassLoaderTagClass == null) {
            setClassLoaderTagClass =
                    loadClass("com.alibaba.antx.jelly.tag.antx.SetClassLoaderTag");
        }

        registerTag("classloader", setClassLoaderTagClass);

        if (evalTagClass == null) {
            evalTagClass =
                    loadClass("com.alibaba.antx.jelly.tag.antx.EvalTag");
        }

        registerTag("eval", evalTagClass);
    }

    /**
     * Class.forName uses this class's loader. A missing class becomes a NoClassDefFoundError with
     * the original exception as its cause, so constructing the library fails with an Error rather
     * than a checked exception.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
