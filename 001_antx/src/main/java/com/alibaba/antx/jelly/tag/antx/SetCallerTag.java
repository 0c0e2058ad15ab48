/*
 * Runs the body with the parent tag stored under the context variable __caller_tag__, then
 * restores that variable's earlier value.
 */
package com.alibaba.antx.jelly.tag.antx;

import org.apache.commons.jelly.JellyTagException;
import org.apache.commons.jelly.XMLOutput;

/**
 * Set current(caller) tag.
 *
 */
public class SetCallerTag extends AntxTagSupport {
    public static final String VARIABLE_NAME = "__caller_tag__";

    public void doTag(XMLOutput output) throws JellyTagException {
        Object saved = getContext().getVariable(VARIABLE_NAME);

        getContext().setVariable(VARIABLE_NAME, getParent());
        try {
            invokeBody(output);
        } finally {
            // Restoring in finally keeps nested uses correct even when the body throws.
            getContext().setVariable(VARIABLE_NAME, saved);
        }
    }
}
