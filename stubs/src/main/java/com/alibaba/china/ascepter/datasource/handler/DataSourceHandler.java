/*
 * Stand-in for the engine's service handler API (com.alibaba.china.ascepter.datasource.handler.DataSourceHandler),
 * which is not served by any registry.
 */
package com.alibaba.china.ascepter.datasource.handler;

/**
 * Calls one service of the engine.
 */
public interface DataSourceHandler {

    /**
     * Calls the service: <code>args[0]</code> is the method name, the rest are its arguments.
     */
    Object handler(Object[] args);
}
