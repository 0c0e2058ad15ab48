package com.alibaba.antx.pom.core;

import com.alibaba.antx.AntxExpressionException;
import com.alibaba.antx.pom.MergeFailedException;
import com.alibaba.antx.pom.project.Project;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A node holding child nodes without repeats, in the order they were added. A {@link UniqueNode}
 * is keyed by its unique key, a {@link Value} by its expression string.
 * <p>
 * Merge rule: the parent's entries whose key this node lacks (if inheritable) come first, then
 * this node's own entries; an entry both have stays this node's own.
 * </p>
 */
public class SetNode extends Node {
    private Map nodes = new LinkedHashMap();

    public SetNode() {
    }

    public SetNode(Project project) {
        super(project);
    }

    public SetNode(Project project, boolean inheritable) {
        super(project, inheritable);
    }

    /**
     * Adds a unique node, replacing the node of the same key.
     */
    protected void addUniqueNode(UniqueNode node) {
        if (node != null) {
            nodes.put(node.getUniqueKey(), node);
        }
    }

    /**
     * Adds a value node of the given expression unless the same expression is there already.
     * 
     * @throws AntxExpressionException if the expression can not be parsed
     */
    protected void addValue(String expressionString) throws AntxExpressionException {
        Value value = new Value(expressionString, getProject(), true);
        Object key = getKey(value);

        if (!nodes.containsKey(key)) {
            nodes.put(key, value);
        }
    }

    /**
     * Returns the node of the given key, <code>null</code> if absent.
     */
    protected Node getNode(Object key) {
        return (Node) nodes.get(key);
    }

    /**
     * Returns the keys, in order.
     */
    public Set getKeySet() {
        return Collections.unmodifiableSet(nodes.keySet());
    }

    /**
     * Returns the child nodes, in order.
     */
    public List getList() {
        return Collections.unmodifiableList(new ArrayList(nodes.values()));
    }

    public boolean isEmpty() {
        return nodes.isEmpty();
    }

    private static Object getKey(Node node) {
        if (node instanceof UniqueNode) {
            return ((UniqueNode) node).getUniqueKey();
        } else if (node instanceof Value) {
            String expr = ((Value) node).getExpressionString();
            return expr == null ? "" : expr;
        } else {
            return node;
        }
    }

    /**
     * {@inheritDoc}
     */
    protected void merge(Node parentNode) throws MergeFailedException {
        if (!(parentNode instanceof SetNode)) {
            throw new MergeFailedException("Can not merge " + parentNode + " into " + this);
        }

        Map merged = new LinkedHashMap();

        for (Iterator i = ((SetNode) parentNode).nodes.values().iterator(); i.hasNext();) {
            Node parentChild = (Node) i.next();
            Object key = getKey(parentChild);

            if (!nodes.containsKey(key) && accepts(parentChild)) {
                Node copy = parentChild.copy(getProject());
                merged.put(getKey(copy), copy);
            }
        }

        merged.putAll(nodes);
        nodes = merged;
    }
}
