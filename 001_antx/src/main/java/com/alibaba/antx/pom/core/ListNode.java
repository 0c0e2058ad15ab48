package com.alibaba.antx.pom.core;

import com.alibaba.antx.AntxExpressionException;
import com.alibaba.antx.pom.MergeFailedException;
import com.alibaba.antx.pom.project.Project;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A node holding an ordered list of child nodes.
 * <p>
 * Merge rule: the parent's entries (if inheritable) come first, then this node's own, so that an
 * own entry can undo a parent's one (as an <code>&lt;exclude&gt;</code> does in dependencies).
 * </p>
 */
public class ListNode extends Node {
    private List nodes = new ArrayList();

    public ListNode() {
    }

    public ListNode(Project project) {
        super(project);
    }

    public ListNode(Project project, boolean inheritable) {
        super(project, inheritable);
    }

    /**
     * Appends a child node; a <code>null</code> node is ignored.
     */
    protected void addNode(Node node) {
        if (node != null) {
            nodes.add(node);
        }
    }

    /**
     * Appends a value node of the given expression.
     * 
     * @throws AntxExpressionException if the expression can not be parsed
     */
    protected void addValue(String expressionString) throws AntxExpressionException {
        addNode(new Value(expressionString, getProject(), true));
    }

    /**
     * Returns the child nodes, in order.
     */
    public List getList() {
        return Collections.unmodifiableList(nodes);
    }

    public boolean isEmpty() {
        return nodes.isEmpty();
    }

    /**
     * {@inheritDoc}
     */
    protected void merge(Node parentNode) throws MergeFailedException {
        if (!(parentNode instanceof ListNode)) {
            throw new MergeFailedException("Can not merge " + parentNode + " into " + this);
        }

        List merged = new ArrayList();

        for (Iterator i = ((ListNode) parentNode).nodes.iterator(); i.hasNext();) {
            Node parentChild = (Node) i.next();

            if (accepts(parentChild)) {
                merged.add(parentChild.copy(getProject()));
            }
        }

        merged.addAll(nodes);
        nodes = merged;
    }
}
