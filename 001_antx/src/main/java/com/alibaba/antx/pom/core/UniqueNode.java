package com.alibaba.antx.pom.core;

/**
 * A node identified by a key inside a {@link SetNode}: two nodes with equal keys are the same
 * entry of the set.
 */
public interface UniqueNode {
    /**
     * Returns the key of this node, which must not change once the node is in a set.
     * 
     * @return the key, compared with <code>equals</code>
     */
    Object getUniqueKey();
}
