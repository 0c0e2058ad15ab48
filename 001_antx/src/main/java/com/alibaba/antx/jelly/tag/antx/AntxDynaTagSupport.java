/*
 * Base for map-attribute Jelly tags whose getAntxContext() casts the tag's context to
 * AntxJellyContext, throwing ClassCastException if the context is of another type.
 */
package com.alibaba.antx.jelly.tag.antx;

import com.alibaba.antx.jelly.AntxJellyContext;

import org.apache.commons.jelly.MapTagSupport;

public abstract class AntxDynaTagSupport extends MapTagSupport {
    public AntxJellyContext getAntxContext() {
        return (AntxJellyContext) getContext();
    }
}
