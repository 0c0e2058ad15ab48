package com.alibaba.china.ascepter.container.jetty;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Class loader for the engine jars that falls back to the app class loader for classes the jars
 * and the parent chain cannot supply.
 */
public class AscepterClassLoader extends URLClassLoader {

    private ThreadLocal<List<String>> visitedClassName = new ThreadLocal<List<String>>() {
        protected List<String> initialValue() {
            return new ArrayList<String>();
        }
    };
    private ClassLoader appClassLoader;

    public AscepterClassLoader(URL[] urls) {
        super(urls);
    }

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        try {
            return super.loadClass(name);
        } catch (ClassNotFoundException e) {
            // While a name is with the app class loader, a re-entrant miss for it in this thread, from
            // a loader that delegates back here, rethrows. A later lookup asks the app loader again.
            if (visitedClassName.get().contains(name)) {
                throw e;
            }
            if (appClassLoader != null) {
                visitedClassName.get().add(name);
                try {
                    return appClassLoader.loadClass(name);
                } finally {
                    visitedClassName.get().remove(name);
                }
            } else {
                throw e;
            }
        }

    }

    public void setAppClassLoader(ClassLoader appClassLoader) {
        this.appClassLoader = appClassLoader;
    }

    public ClassLoader getAppClassLoader() {
        return appClassLoader;
    }
}
