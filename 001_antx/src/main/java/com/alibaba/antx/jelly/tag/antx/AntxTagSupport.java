/*
 * Base for plain Jelly tags whose getAntxContext() casts the tag's context to AntxJellyContext,
 * throwing ClassCastException for any other context type.
 */
package com.alibaba.antx.jelly.tag.antx;

import com.alibaba.antx.jelly.AntxJellyContext;

import org.apache.commons.jelly.TagSupport;

public abstract class AntxTagSupport extends TagSupport {
    public AntxJellyContext getAntxContext() {
        return (AntxJellyContext) getContext();
    }
}
