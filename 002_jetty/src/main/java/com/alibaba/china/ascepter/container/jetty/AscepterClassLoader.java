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

    private List<String> visitedClassName = new ArrayList<String>();
    private ClassLoader appClassLoader;

    public AscepterClassLoader(URL[] urls) {
        super(urls);
    }

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        try {
            return super.loadClass(name);
        } catch (ClassNotFoundException e) {
            // A name goes to the app class loader at most once. A later miss for it, including a
            // re-entrant one from a loader that delegates back here, rethrows.
            if (visitedClassName.contains(name)) {
                throw e;
            }
            if (appClassLoader != null) {
                visitedClassName.add(name);
                return appClassLoader.loadClass(name);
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
