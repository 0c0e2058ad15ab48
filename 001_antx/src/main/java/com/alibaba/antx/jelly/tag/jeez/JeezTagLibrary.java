package com.alibaba.antx.jelly.tag.jeez;

import com.werken.werkz.jelly.WerkzTagLibrary;

import org.apache.commons.jelly.JellyException;
import org.apache.commons.jelly.Tag;
import org.apache.commons.jelly.TagLibrary;
import org.apache.commons.jelly.impl.DynamicTagLibrary;
import org.apache.commons.jelly.impl.TagFactory;
import org.apache.commons.jelly.impl.TagScript;
import org.apache.commons.jelly.tags.ant.AntTagLibrary;
import org.apache.commons.jelly.tags.core.CoreTagLibrary;
import org.xml.sax.Attributes;

/**
 * The library of the default namespace: the core Jelly tags, the werkz tags (project, goal,
 * attainGoal, preGoal, postGoal, preAction, postAction...), <code>target</code> (a goal with
 * Ant-style depends), <code>tag</code> (defines a tag of this library), the tags so defined, and
 * any other name as an Ant task or data type of the context's Ant project.
 *
 * <p> Names are tried in that order; a defined tag or an Ant task is chosen when the tag is
 * created at run time, so a tag may be defined earlier in the same script that uses it.
 * <code>&lt;include name="..."/&gt;</code> (with a name and no uri or file) is Ant's include
 * pattern, not the core include tag, and <code>&lt;arg&gt;</code> is an Ant task's nested element
 * (core's stays reachable under a core prefix). </p>
 */
public class JeezTagLibrary extends TagLibrary {
    private final CoreTagLibrary coreTagLib;
    private final WerkzTagLibrary werkzTagLib;
    private final AntTagLibrary antTagLib;
    private final DynamicTagLibrary dynaTagLib;

    public JeezTagLibrary() {
        this.coreTagLib = new CoreTagLibrary();
        this.werkzTagLib = new WerkzTagLibrary();
        this.antTagLib = new AntTagLibrary();
        this.dynaTagLib = new DynamicTagLibrary(null);

        registerTag("target", TargetTag.class);
        registerTagFactory("tag", new TagFactory() {
            public Tag createTag(String name, Attributes attributes) {
                return new TagDefTag(dynaTagLib);
            }
        });
    }

    public TagScript createTagScript(String name, Attributes attributes) throws JellyException {
        TagScript script = super.createTagScript(name, attributes);

        if (script == null && !isAntPattern(name, attributes)) {
            script = coreTagLib.createTagScript(name, attributes);
        }

        if (script == null) {
            script = werkzTagLib.createTagScript(name, attributes);
        }

        if (script == null) {
            script = antTagLib.createCustomTagScript(name, attributes);
        }

        if (script == null) {
            script = new TagScript(new TagFactory() {
                public Tag createTag(String name, Attributes attributes) throws JellyException {
                    return JeezTagLibrary.this.createTag(name, attributes);
                }
            });
        }

        return script;
    }

    /**
     * A tag defined through <code>tag</code>, else an Ant task or type.
     */
    public Tag createTag(String name, Attributes attributes) throws JellyException {
        if (dynaTagLib.getDynamicTag(name) != null) {
            return dynaTagLib.createTag(name, attributes);
        }

        return antTagLib.createTag(name, attributes);
    }

    private boolean isAntPattern(String name, Attributes attributes) {
        return "arg".equals(name) || "include".equals(name) && attributes != null
                && attributes.getValue("name") != null && attributes.getValue("uri") == null
                && attributes.getValue("file") == null;
    }
}
