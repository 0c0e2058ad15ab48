package com.alibaba.antx.pom.core;

import com.alibaba.antx.pom.MergeFailedException;
import com.alibaba.antx.pom.NodeConfigurationException;
import com.alibaba.antx.pom.project.Project;
import org.apache.avalon.framework.configuration.Configuration;

/**
 * The base of all pom nodes: a piece of a project descriptor that belongs to a project (whose
 * context evaluates its expressions), can be copied for another project and merged with the same
 * node of a parent project.
 * <p>
 * Merge rule: <code>node.merge(parent)</code> keeps everything the node has and takes from the
 * parent only what the subclass rules add (see {@link MapNode}, {@link ListNode},
 * {@link SetNode}). A node that is not inheritable is not taken over by another project.
 * </p>
 */
public abstract class Node implements Configurable {
    private Project project;
    private boolean inheritable = true;

    /**
     * Creates a node with no project.
     */
    public Node() {
    }

    /**
     * Creates an inheritable node of the given project.
     * 
     * @param project the project
     */
    public Node(Project project) {
        this.project = project;
    }

    /**
     * Creates a node of the given project.
     * 
     * @param project the project
     * @param inheritable whether other projects merging this node's project take this node
     */
    public Node(Project project, boolean inheritable) {
        this.project = project;
        this.inheritable = inheritable;
    }

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    /**
     * Returns whether a project extending this node's project takes this node.
     * 
     * @return <code>true</code> if inheritable
     */
    public boolean isInheritable() {
        return inheritable;
    }

    /**
     * By default a node can not be configured from an element.
     */
    public void configure(Configuration config) throws NodeConfigurationException {
        throw new NodeConfigurationException("Element " + config.getName()
                                             + " can not be configured at " + config.getLocation());
    }

    /**
     * Creates an empty node of the same class for the given project. Subclasses copy here the
     * state that is not held in child nodes (the children are copied by merging).
     * 
     * @param project the project of the new node
     * @return the new node
     * @throws NodeConfigurationException if the node can not be created
     */
    protected Node create(Project project) throws NodeConfigurationException {
        try {
            Node node = (Node) getClass().newInstance();
            node.setProject(project);
            node.inheritable = inheritable;
            return node;
        } catch (InstantiationException e) {
            throw new NodeConfigurationException("Can not create node " + getClass().getName(), e);
        } catch (IllegalAccessException e) {
            throw new NodeConfigurationException("Can not create node " + getClass().getName(), e);
        }
    }

    /**
     * Returns a full copy of this node for the given project.
     * 
     * @param project the project of the copy
     * @return the copy
     * @throws MergeFailedException if the node can not be created
     */
    protected Node copy(Project project) throws MergeFailedException {
        Node node;
        try {
            node = create(project);
        } catch (NodeConfigurationException e) {
            throw new MergeFailedException(e);
        }
        node.merge(this);
        return node;
    }

    /**
     * Merges the parent node into this node. The default keeps this node as it is.
     * 
     * @param parentNode the node of the parent
     * @throws MergeFailedException if the nodes can not be merged
     */
    protected void merge(Node parentNode) throws MergeFailedException {
    }

    /**
     * Merges <code>parentNode</code> into <code>node</code>; lets subclasses merge nodes other
     * than themselves.
     * 
     * @param node the node to merge into
     * @param parentNode the node of the parent
     * @throws MergeFailedException if the nodes can not be merged
     */
    protected void merge(Node node, Node parentNode) throws MergeFailedException {
        if (node != null && parentNode != null && node != parentNode) {
            node.merge(parentNode);
        }
    }

    /**
     * Returns whether this container takes the given child of a parent node: children of another
     * project are taken only if they are inheritable.
     */
    boolean accepts(Node parentChild) {
        return parentChild.getProject() == getProject() || parentChild.isInheritable();
    }

    /**
     * Returns whether a child present both here and in the parent gets merged (collections) rather
     * than kept as it is (single values and maps).
     */
    static boolean isCollection(Node own, Node parentChild) {
        return (own instanceof ListNode || own instanceof SetNode)
               && own.getClass() == parentChild.getClass();
    }
}
