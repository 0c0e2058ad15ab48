package com.alibaba.china.ascepter.container.jetty;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

public class AscepterClassLoaderTest {

    /** A class missing from the engine jars comes from the app class loader, once per name. */
    @Test
    public void fallsBackToAppLoaderOncePerName() throws Exception {
        String name = "com.alibaba.china.ascepter.server.runtime.Engine";
        URLClassLoader app = new URLClassLoader(new URL[] { new File("target/ascepter-home/lib/ascepter-engine.jar").toURI().toURL() });
        AscepterClassLoader loader = new AscepterClassLoader(new URL[0]);
        loader.setAppClassLoader(app);
        assertSame(app, loader.loadClass(name).getClassLoader());
        try {
            loader.loadClass(name);
            fail();
        } catch (ClassNotFoundException expected) {
        }
    }
}
