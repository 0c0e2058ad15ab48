package com.alibaba.antx.jelly.tag.jeez;

import org.apache.commons.jelly.JellyTagException;
import org.apache.commons.jelly.impl.DynamicTagLibrary;
import org.apache.commons.jelly.tags.define.TagTag;

/**
 * JeezTagLibrary replacement.
 *
 * <p> This class is designed for overwriting <code>&lt;tag&gt;</code> tags.
 *
 */
public class TagDefTag extends TagTag {
    private DynamicTagLibrary taglib;

    public TagDefTag(DynamicTagLibrary taglib) {
        this.taglib = taglib;
    }

    /**
     * Returns the library given to the constructor instead of TagTag's own lookup, so defined tags
     * are added to it.
     */
    protected DynamicTagLibrary getTagLibrary() throws JellyTagException {
        return taglib;
    }
}
