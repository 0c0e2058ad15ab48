/*
 * Web app class loader that sends selected engine and shared framework classes to the loader of
 * the deployed Engine class and leaves every other class to Jetty's usual lookup. Routing those
 * names to one loader gives the web app and the engine the same Class objects for them. loadClass
 * and findClass both try that routing first and fall back to the superclass on any exception.
 * addClassPath drops class-path entries that mention ascepter unless they point at the client
 * application.
 */
package com.alibaba.china.ascepter.container.jetty;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.StringTokenizer;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.WebAppClassLoader;

public class JettyWebClassloader extends WebAppClassLoader {
    public JettyWebClassloader(Context context) throws IOException {
        super(context);
    }

    public JettyWebClassloader(ClassLoader parent, Context context) throws IOException {
        super(parent, context);
    }

     @Override
    public Class<?> loadClass(String name)
            throws ClassNotFoundException
    {
        try {
            return loadAscepterClass(name);
        } catch (Exception e) {
            return super.loadClass(name);
        }
    }

    private Class<?> loadAscepterClass(String name) throws ClassNotFoundException {
        // Example: com.alibaba.courier.plugin.PluginFactory matches, as does any name containing
        // ascepter; com.alibaba.china.ascepter.client.X also contains ascepter but is excluded
        // below as a client class.
        boolean isInclude = name.startsWith("org.osgi")
                || name.indexOf("ascepter") != -1
                || name.startsWith("com.alibaba.courier.plugin")
                || name.startsWith("com.alibaba.courier.module")
                || name.startsWith("com.alibaba.china.courier.exception")
                || name.startsWith("com.alibaba.china.courier.model")
                || name.startsWith("com.alibaba.china.courier.util")
                || name.startsWith("com.alibaba.china.courier.fastjson");

        boolean isClient = isClientClass(name);
        // Before deployment the engine class is null, so every name takes the normal lookup.
        if (isInclude && !isClient && AscepterDeployment.ascepterEngineClass != null) {
            return AscepterDeployment.ascepterEngineClass.getClassLoader().loadClass(name);
        }
        throw new ClassNotFoundException(name);
    }

    private boolean isClientClass(String name) {
        // The indexOf test also covers the startsWith case, so any name containing the client
        // package counts.
        return name.startsWith("com.alibaba.china.ascepter.client")
                || name.indexOf("com.alibaba.china.ascepter.client") != -1;
    }

    @Override
    protected Class<?> findClass(String name)
            throws ClassNotFoundException
    {
        try{
            return loadAscepterClass(name);
        }catch (Exception e){
            return super.findClass(name);
        }
    }


    @Override
    public void addClassPath(String path) throws IOException {
        if (path == null) {
            return;
        }

        // Entries may be split by commas or semicolons, and each token is checked on its own.
        StringTokenizer tokenizer = new StringTokenizer(path, ",;");
        while (tokenizer.hasMoreTokens()) {
            String tok = tokenizer.nextToken();

            // skip ascepter entries other than the client application
            if (tok.indexOf("ascepter") != -1 && tok.indexOf("client/application") == -1 &&
                    tok.indexOf("client\\application") == -1 &&
                    tok.indexOf("ascepter.client.application") == -1 ) {
                continue;
            }
            // Example: a token ending ascepter/client/application/classes is kept, while one
            // ending ascepter/lib/x.jar was skipped above.
            Resource resource = getContext().newResource(tok);
            if (Log.isDebugEnabled()) {
                Log.debug("Path resource=" + resource);
            }
            File file = resource.getFile();
            // A file-backed resource is added directly; otherwise only a directory is added, and
            // anything else is rejected with IllegalArgumentException.
            if (file != null) {
                URL url = resource.getURL();
                addURL(url);
            } else {
                if (resource.isDirectory() || file != null) {
                    URL url = resource.getURL();
                    addURL(url);
                } else {
                    throw new IllegalArgumentException("!file: " + resource);
                }
            }
        }
    }
}
