/*
 * Stand-in for the Ascepter server engine (com.alibaba.china.ascepter.server.runtime.Engine), a host that runs
 * service bundles and is not served by any registry. It is built as a jar of its own that only the lib/ of an
 * ascepter home holds, so it is loaded only through the deployment's engine class loader. This stand-in runs no
 * bundles: its "dataSourceContainer" plugin answers each call with the service, method and arguments it was given.
 */
package com.alibaba.china.ascepter.server.runtime;

import com.alibaba.china.ascepter.datasource.DataSourceContainer;
import com.alibaba.china.ascepter.datasource.handler.DataSourceHandler;
import com.alibaba.courier.plugin.PluginFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The engine: static state, one per JVM.
 */
public class Engine {

    private static ClassLoader appClassLoader;
    private static List<String> bundleDirs;

    /**
     * Sets the class loader of the application that hosts the engine.
     */
    public static void setAppClassLoader(ClassLoader classLoader) {
        appClassLoader = classLoader;
    }

    /**
     * Starts the engine with its bundle directories and registers the "dataSourceContainer" plugin.
     */
    public static void start(List<String> dirs) {
        bundleDirs = new ArrayList<String>(dirs);
        PluginFactory.instance.registerPlugin("dataSourceContainer", new Container());
    }

    /**
     * Gives a handler per service name.
     */
    static class Container implements DataSourceContainer {
        public DataSourceHandler get(String serviceName) {
            return new Handler(serviceName);
        }
    }

    /**
     * Answers a call of one service with what the call was: service, method and arguments.
     */
    static class Handler implements DataSourceHandler {
        private String serviceName;

        Handler(String serviceName) {
            this.serviceName = serviceName;
        }

        public Object handler(Object[] args) {
            Map<String, Object> result = new LinkedHashMap<String, Object>();
            result.put("service", serviceName);
            result.put("method", args.length > 0 ? args[0] : null);
            result.put("args", args.length > 1 ? Arrays.asList(args).subList(1, args.length) : new ArrayList<Object>());
            return result;
        }
    }
}
