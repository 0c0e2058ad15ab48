/*
 * Stand-in for the maker's toolkit interface RuleSetFactory, written from its callers
 * (ModuleLoader).
 */
package com.alibaba.toolkit.util.configuration.digester;

import org.apache.commons.digester.RuleSet;
import org.xml.sax.Attributes;

/**
 * Supplies the rules for the content of an element; see
 * {@link ContextSensitiveDigester#addSetRuleSetRule(String, RuleSetFactory)}.
 */
public interface RuleSetFactory {

    /**
     * Returns the rule set for the children of the element being parsed.
     *
     * @param attributes the element's attributes
     * @return the rule set, or <code>null</code> for none
     */
    RuleSet getRuleSet(Attributes attributes);
}
