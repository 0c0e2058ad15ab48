package com.alibaba.antx.pom.core;

import com.alibaba.antx.AntxExpressionException;
import com.alibaba.antx.pom.MergeFailedException;
import com.alibaba.antx.pom.NodeConfigurationException;
import com.alibaba.antx.pom.project.Project;
import org.apache.avalon.framework.configuration.Configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A node holding named child nodes, in the order they were added.
 * <p>
 * Merge rule: a child the parent has and this node lacks is copied in (if inheritable); a child
 * both have stays this node's own, except lists and sets of the same class, which are merged.
 * </p>
 */
public class MapNode extends Node {
    private Map nodes = new LinkedHashMap();

    public MapNode() {
    }

    public MapNode(Project project) {
        super(project);
    }

    public MapNode(Project project, boolean inheritable) {
        super(project, inheritable);
    }

    /**
     * Adds (or replaces) a named child node; a <code>null</code> node is ignored.
     */
    protected void addNode(String name, Node node) {
        if (node != null) {
            nodes.put(name, node);
        }
    }

    /**
     * Returns the named child node, <code>null</code> if absent.
     */
    protected Node getNode(String name) {
        return (Node) nodes.get(name);
    }

    /**
     * Adds a value node of the given expression under the name.
     * 
     * @throws AntxExpressionException if the expression can not be parsed
     */
    protected void addValue(String name, String expressionString) throws AntxExpressionException {
        addNode(name, new Value(expressionString, getProject(), true));
    }

    /**
     * Returns the evaluated string of the named value, <code>null</code> if absent or empty.
     */
    protected String getStringValue(String name) {
        Node node = getNode(name);

        if (node instanceof Value) {
            return ((Value) node).evaluateAsString();
        }

        return node == null ? null : node.toString();
    }

    /**
     * Returns the evaluated boolean of the named value, <code>false</code> if absent.
     */
    protected boolean getBooleanValue(String name) {
        Node node = getNode(name);
        return node instanceof Value && ((Value) node).evaluateAsBoolean();
    }

    /**
     * Returns the names of the child nodes, in order.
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

    /**
     * Configures the node from the attributes of the element: each becomes a value.
     */
    public void configure(Configuration config) throws NodeConfigurationException {
        String[] names = config.getAttributeNames();

        for (int i = 0; i < names.length; i++) {
            try {
                addValue(names[i], config.getAttribute(names[i], null));
            } catch (AntxExpressionException e) {
                throw new NodeConfigurationException(e);
            }
        }
    }

    /**
     * Takes copies of the children of <code>defaults</code> that this node lacks (if
     * inheritable), leaving the children both have as they are.
     * 
     * @param defaults the node giving defaults
     * @param excluded children of this class are not taken, <code>null</code> for none
     * @throws MergeFailedException if a child can not be copied
     */
    public void addDefaults(MapNode defaults, Class excluded) throws MergeFailedException {
        for (Iterator i = new ArrayList(defaults.nodes.entrySet()).iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            Node child = (Node) entry.getValue();

            if (!nodes.containsKey(entry.getKey()) && accepts(child)
                && (excluded == null || !excluded.isInstance(child))) {
                addNode((String) entry.getKey(), child.copy(getProject()));
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    protected void merge(Node parentNode) throws MergeFailedException {
        if (!(parentNode instanceof MapNode)) {
            throw new MergeFailedException("Can not merge " + parentNode + " into " + this);
        }

        Map parentNodes = ((MapNode) parentNode).nodes;

        for (Iterator i = new ArrayList(parentNodes.entrySet()).iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            String name = (String) entry.getKey();
            Node parentChild = (Node) entry.getValue();
            Node own = (Node) nodes.get(name);

            if (own == null) {
                if (accepts(parentChild)) {
                    addNode(name, parentChild.copy(getProject()));
                }
            } else if (isCollection(own, parentChild) && accepts(parentChild)) {
                merge(own, parentChild);
            }
        }
    }
}
