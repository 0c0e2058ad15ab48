/*
 * Stand-in for the engine's data source container API (com.alibaba.china.ascepter.datasource.DataSourceContainer),
 * which is not served by any registry: the engine registers an implementation as the "dataSourceContainer" plugin.
 */
package com.alibaba.china.ascepter.datasource;

import com.alibaba.china.ascepter.datasource.handler.DataSourceHandler;

/**
 * Gives the handler of a service by the service's name.
 */
public interface DataSourceContainer {

    /**
     * Returns the handler that calls the named service.
     */
    DataSourceHandler get(String serviceName);
}
