/*
 * Registers a tag library on the session's root Jelly context, taking its uri and implementing
 * class from the tag's dynamic attributes; a missing uri or class stops the tag with a
 * JellyTagException.
 */
package com.alibaba.antx.jelly.tag.antx;

import com.alibaba.antx.AntxSession;
import com.alibaba.antx.jelly.AntxJellyContext;
import com.alibaba.toolkit.util.typeconvert.Convert;

import org.apache.commons.jelly.JellyTagException;
import org.apache.commons.jelly.XMLOutput;

/**
 * Register a tag library.
 *
 */
public class RegisterTagLibraryTag extends AntxDynaTagSupport {
    public void doTag(XMLOutput output) throws JellyTagException {
        // Removing the attribute, rather than only reading it, consumes it from the dynamic
        // attribute map.
        String uri = Convert.asString(getAttributes().remove("uri"), null);

        if (uri == null) {
            throw new JellyTagException("No uri of tag library was specified");
        }

        String className = Convert.asString(getAttributes().remove("class"), null);

        if (className == null) {
            throw new JellyTagException("No class of tag library was specified");
        }

        AntxSession session = getAntxContext().getAntxSession();
        AntxJellyContext rootContext = session.getRootContext();
        // Registration goes to the root context, not the tag's own context.
        rootContext.registerTagLibrary(uri, className);
    }
}
