package com.alibaba.china.ascepter.container.jetty;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

public class AscepterClassLoaderTest {

    /** A class missing from the engine jars comes from the app class loader, on every lookup. */
    @Test
    public void fallsBackToAppLoaderOnEachLookup() throws Exception {
        String name = "com.alibaba.china.ascepter.server.runtime.Engine";
        URLClassLoader app = new URLClassLoader(new URL[] { new File("target/ascepter-home/lib/ascepter-engine.jar").toURI().toURL() });
        AscepterClassLoader loader = new AscepterClassLoader(new URL[0]);
        loader.setAppClassLoader(app);
        Class<?> engine = loader.loadClass(name);
        assertSame(app, engine.getClassLoader());
        assertSame(engine, loader.loadClass(name));
    }

    /** An app loader that delegates back here gets a ClassNotFoundException, not a loop. */
    @Test(expected = ClassNotFoundException.class)
    public void reentrantMissRethrows() throws Exception {
        final AscepterClassLoader loader = new AscepterClassLoader(new URL[0]);
        loader.setAppClassLoader(new ClassLoader(null) {
            public Class<?> loadClass(String name) throws ClassNotFoundException {
                return loader.loadClass(name);
            }
        });
        loader.loadClass("no.such.Name");
    }
}
