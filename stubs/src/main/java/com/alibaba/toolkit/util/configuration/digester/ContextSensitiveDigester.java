/*
 * Stand-in for the maker's toolkit class ContextSensitiveDigester, written from its callers
 * (ModuleLoader, and the rule sets of ComponentLibraryItem and ClassLibraryItem).
 */
package com.alibaba.toolkit.util.configuration.digester;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.Rule;
import org.apache.commons.digester.RuleSet;
import org.apache.commons.digester.Rules;
import org.apache.commons.digester.RulesBase;
import org.xml.sax.Attributes;

/**
 * A digester whose rules may depend on what was read: at an element, a {@link RuleSetFactory}
 * chooses the rules for that element's content.
 * <p>
 * The rules a rule set adds there (its <code>addRuleInstances</code> is called while
 * {@link #getMatch()} is the element's path, so it can build its patterns from it) are kept
 * apart from the others, and are used only while that element is open. They are added once per
 * element path and context: the context is the name a {@link ContextFactory} gives to the
 * element (or to its nearest ancestor that has one), so elements at the same path may get
 * different rules in different contexts, while repeated elements of one context reuse the rules
 * added the first time.
 * </p>
 */
public class ContextSensitiveDigester extends Digester {

    /** Open contexts, innermost last. */
    private final List contexts = new ArrayList();

    public ContextSensitiveDigester() {
        super();
        setRules(new RulesBase());
    }

    /**
     * Uses the given rules for the fixed patterns, keeping the rules added by rule sets apart.
     */
    public void setRules(Rules rules) {
        if (rules instanceof ContextRules) {
            super.setRules(rules);
        } else {
            super.setRules(new ContextRules(rules));
        }
    }

    /**
     * At an element matching the pattern, opens the context the factory names for it, until the
     * element ends.
     */
    public void addSetContextRule(String pattern, ContextFactory factory) {
        addRule(pattern, new SetContextRule(factory));
    }

    /**
     * At an element matching the pattern, adds the rules of the rule set the factory returns for
     * it; they apply to the content of that element.
     */
    public void addSetRuleSetRule(String pattern, RuleSetFactory factory) {
        addRule(pattern, new SetRuleSetRule(factory));
    }

    private String getCurrentContext() {
        return contexts.isEmpty() ? null : (String) contexts.get(contexts.size() - 1);
    }

    /**
     * Opens a context for the matching element.
     */
    private class SetContextRule extends Rule {
        private final ContextFactory factory;

        private final List opened = new ArrayList();

        SetContextRule(ContextFactory factory) {
            this.factory = factory;
        }

        public void begin(String namespace, String name, Attributes attributes) {
            String context = factory.getContext(attributes);

            // A null context leaves the enclosing one in force.
            opened.add(Boolean.valueOf(context != null));

            if (context != null) {
                contexts.add(context);
            }
        }

        public void end(String namespace, String name) {
            if (((Boolean) opened.remove(opened.size() - 1)).booleanValue()) {
                contexts.remove(contexts.size() - 1);
            }
        }
    }

    /**
     * Adds the rules of a rule set for the content of the matching element.
     */
    private class SetRuleSetRule extends Rule {
        private final RuleSetFactory factory;

        private final List activated = new ArrayList();

        SetRuleSetRule(RuleSetFactory factory) {
            this.factory = factory;
        }

        public void begin(String namespace, String name, Attributes attributes) {
            ContextRules rules = (ContextRules) getRules();
            String context = getCurrentContext();
            String key = getMatch() + ((context == null) ? "" : "#" + context);
            Rules layer = rules.getLayer(key);

            if (layer == null) {
                RuleSet ruleSet = factory.getRuleSet(attributes);

                if (ruleSet != null) {
                    layer = rules.createLayer(key);
                    rules.building = layer;

                    try {
                        addRuleSet(ruleSet);
                    } finally {
                        rules.building = null;
                    }
                }
            }

            activated.add(layer);

            if (layer != null) {
                rules.active.add(layer);
            }
        }

        public void end(String namespace, String name) {
            Rules layer = (Rules) activated.remove(activated.size() - 1);

            if (layer != null) {
                List active = ((ContextRules) getRules()).active;

                active.remove(active.size() - 1);
            }
        }
    }

    /**
     * The fixed rules plus the layers of rules added by rule sets: a match returns the fixed
     * rules' matches followed by those of the open layers. While a rule set is being added, new
     * rules go to its layer.
     */
    private class ContextRules implements Rules {
        private final Rules base;

        /** key (path and context) -> layer */
        private final Map layers = new HashMap();

        /** Layers of the open elements, innermost last. */
        private final List active = new ArrayList();

        /** The layer rules are being added to, or null. */
        private Rules building;

        ContextRules(Rules base) {
            this.base = base;
        }

        Rules getLayer(String key) {
            return (Rules) layers.get(key);
        }

        Rules createLayer(String key) {
            Rules layer;

            // A layer of the same kind as the fixed rules understands the same patterns.
            try {
                layer = (Rules) base.getClass().newInstance();
            } catch (Exception e) {
                layer = new RulesBase();
            }

            layer.setDigester(ContextSensitiveDigester.this);
            layers.put(key, layer);
            return layer;
        }

        private Rules target() {
            return (building == null) ? base : building;
        }

        public Digester getDigester() {
            return base.getDigester();
        }

        public void setDigester(Digester digester) {
            base.setDigester(digester);

            for (Iterator i = layers.values().iterator(); i.hasNext();) {
                ((Rules) i.next()).setDigester(digester);
            }
        }

        public String getNamespaceURI() {
            return target().getNamespaceURI();
        }

        public void setNamespaceURI(String namespaceURI) {
            target().setNamespaceURI(namespaceURI);
        }

        public void add(String pattern, Rule rule) {
            target().add(pattern, rule);
        }

        public void clear() {
            base.clear();
            layers.clear();
            active.clear();
        }

        public List match(String pattern) {
            return match(null, pattern);
        }

        public List match(String namespaceURI, String pattern) {
            List result = new ArrayList(base.match(namespaceURI, pattern));
            List seen = new ArrayList();

            for (Iterator i = active.iterator(); i.hasNext();) {
                Rules layer = (Rules) i.next();

                // An element nested in one of the same path and context opens its layer again.
                if (!seen.contains(layer)) {
                    seen.add(layer);
                    result.addAll(layer.match(namespaceURI, pattern));
                }
            }

            return result;
        }

        public List rules() {
            List result = new ArrayList(base.rules());

            for (Iterator i = layers.values().iterator(); i.hasNext();) {
                result.addAll(((Rules) i.next()).rules());
            }

            return result;
        }
    }
}
