package com.alibaba.antx.pom.core;

import com.alibaba.antx.pom.NodeConfigurationException;
import org.apache.avalon.framework.configuration.Configuration;

/**
 * A pom object that is configured from an element of <code>project.xml</code>.
 */
public interface Configurable {
    /**
     * Configures this object from the given element.
     * 
     * @param config the configuration element
     * @throws NodeConfigurationException if the element is not valid for this object
     */
    void configure(Configuration config) throws NodeConfigurationException;
}
