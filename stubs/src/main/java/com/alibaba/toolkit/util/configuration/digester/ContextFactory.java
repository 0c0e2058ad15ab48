/*
 * Stand-in for the maker's toolkit interface ContextFactory, written from its callers
 * (ModuleLoader).
 */
package com.alibaba.toolkit.util.configuration.digester;

import org.xml.sax.Attributes;

/**
 * Names the context an element opens; see
 * {@link ContextSensitiveDigester#addSetContextRule(String, ContextFactory)}.
 */
public interface ContextFactory {

    /**
     * Returns the name of the context of the element being parsed.
     *
     * @param attributes the element's attributes
     * @return the context name, or <code>null</code> to open no context
     */
    String getContext(Attributes attributes);
}
