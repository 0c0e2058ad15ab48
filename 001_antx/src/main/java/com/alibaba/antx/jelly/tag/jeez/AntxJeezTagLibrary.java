/*
 * Replaces the attainGoal, goal and setRequiresAction tags of the inherited Jeez library with
 * classes from the werkz package, and leaves every other tag name to the parent library. Each
 * replacement class is loaded by name the first time its tag is requested and cached in a static
 * field for later calls.
 */
package com.alibaba.antx.jelly.tag.jeez;

import org.apache.commons.jelly.JellyException;
import org.apache.commons.jelly.impl.TagScript;
import org.xml.sax.Attributes;

/**
 * JeezTagLibrary replacement.
 *
 * <p> This class is designed for overwriting <code>&lt;attainGoal&gt;</code>,
 * <code>&lt;goal&gt;</code> and <code>&lt;setRequiresAction&gt;</code> tags.
 *
 */
public class AntxJeezTagLibrary extends JeezTagLibrary {
    static Class lazyAttainGoalTagClass;
    static Class conditionalGoalTagClass;
    static Class setRequiresActionTagClass;

    public AntxJeezTagLibrary() {
        super();
    }

    public TagScript createTagScript(String n, Attributes a) throws JellyException {
        if (n.equals("attainGoal")) {
            // Once a lookup succeeds, later calls reuse the cached class instead of loading it
            // again.
            return TagScript.newInstance((lazyAttainGoalTagClass == null) ? (lazyAttainGoalTagClass = classForName("com.alibaba.antx.jelly.tag.werkz.LazyAttainGoalTag")) : lazyAttainGoalTagClass);
        } else {
            if (n.equals("goal")) {
                return TagScript.newInstance((conditionalGoalTagClass == null) ? (conditionalGoalTagClass = classForName("com.alibaba.antx.jelly.tag.werkz.ConditionalGoalTag")) : conditionalGoalTagClass);
            } else {
                if (n.equals("setRequiresAction")) {
                    return TagScript.newInstance((setRequiresActionTagClass == null) ? (setRequiresActionTagClass = classForName("com.alibaba.antx.jelly.tag.werkz.SetRequiresActionTag")) : setRequiresActionTagClass);
                }
            }
        }

        // Names other than the three replaced tags fall through to the parent library.
        return super.createTagScript(n, a);
    }

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // A missing class surfaces as a NoClassDefFoundError, an Error rather than a
            // JellyException, with the ClassNotFoundException kept as its cause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
