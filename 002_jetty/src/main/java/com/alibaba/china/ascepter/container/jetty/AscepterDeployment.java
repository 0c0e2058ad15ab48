/*
 * Boots the engine once per process. deploy builds an AscepterClassLoader from the jars in the
 * home's lib directory and gives it the app class loader. It then loads the Engine class through
 * that loader and calls its static setAppClassLoader and start methods, passing five bundle
 * directories. The Engine class and its loader are kept in static fields, which isAscepterDeployed
 * and JettyWebClassloader read. addAppClassLoader must be called before deploy for the fallback to
 * the app loader to be set.
 */
package com.alibaba.china.ascepter.container.jetty;

import com.alibaba.china.ascepter.datasource.DataSourceContainer;
import com.alibaba.china.ascepter.datasource.handler.DataSourceHandler;
import com.alibaba.courier.plugin.PluginFactory;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AscepterDeployment {

    private static final Log log = LogFactory.getLog(AscepterDeployment.class);
    /**
     * Set only once Engine has loaded; a non-null value is what marks the engine as deployed.
     */
    public static Class<?> ascepterEngineClass;
    public static AscepterClassLoader ascepterClassLoader;
    private String ascepterHome;
    ClassLoader appClassLoader;

    public synchronized void deploy() throws Exception {
        File ascepterDir = new File(ascepterHome);
        // A missing home is not an error: deploy returns quietly and nothing is deployed.
        if (!ascepterDir.exists()) {
            return;
        }
        // Checked after the home exists, so a repeat deploy with a missing home returns rather
        // than throwing.
        if (ascepterEngineClass != null) {
            throw new RuntimeException("Could not deploy multi Ascepter engine: " + ascepterDir);
        }
        log.info("Deploying Ascepter engine: " + ascepterDir);
        try {
            ArrayList<URL> urls = new ArrayList<URL>();
            File libDir = new File(ascepterDir, "lib");
            // Only files ending in .jar directly under lib go on the engine class path.
            // Subdirectories are not scanned; a missing lib gives none.
            File[] jarFiles = libDir.listFiles();
            for (File jarFile : jarFiles == null ? new File[0] : jarFiles) {
                if (jarFile.getName().endsWith(".jar")) {
                    urls.add(jarFile.toURI().toURL());
                }
            }

            ascepterClassLoader = new AscepterClassLoader(urls.toArray(new URL[urls.size()]));
            ascepterClassLoader.setAppClassLoader(appClassLoader);

            // Loaded through the new loader, so a name not found in the lib jars is looked up in
            // the app class loader.
            ascepterEngineClass = ascepterClassLoader.loadClass("com.alibaba.china.ascepter.server.runtime.Engine");
            List<String> paths = new ArrayList<String>();
            String rootPath = ascepterDir.getAbsolutePath();
            // Bundle directories, absolute under the home, in the order they are handed to
            // Engine.start.
            paths.add(rootPath + "/systemBundle");
            paths.add(rootPath + "/bundle");
            paths.add(rootPath + "/extendBundle");
            paths.add(rootPath + "/demoModules");
            paths.add(rootPath + "/modules");
            // Both methods are static, hence the null receiver; the app loader is passed before
            // start is invoked.
            ascepterEngineClass.getMethod("setAppClassLoader", ClassLoader.class).invoke(null, ascepterClassLoader.getAppClassLoader());
            ascepterEngineClass.getMethod("start", List.class).invoke(null, paths);
        } catch (Exception e) {
            throw e;
        }
    }

    public void setAscepterHome(String ascepterHome) {
        this.ascepterHome = ascepterHome;
    }

    public static synchronized boolean isAscepterDeployed() {
        return ascepterEngineClass != null;
    }

    public void addAppClassLoader(ClassLoader appClassLoader) {
        this.appClassLoader = appClassLoader;
    }

    /**
     * Stand-alone run: deploys from ascepter.home or ~/ascepter with no app loader, waits 15000
     * ms, then prints both loaders and the result of one data source call.
     */
    public static void main(String[] args) throws Exception {
        AscepterDeployment dp = new AscepterDeployment();
        dp.setAscepterHome(System.getProperty("ascepter.home", new File(System.getProperty("user.home"), "ascepter").getAbsolutePath()));
        dp.deploy();
        Thread.sleep(15000);
        DataSourceContainer dsc = (DataSourceContainer)PluginFactory.instance.getPlugin("dataSourceContainer");

        System.out.println(DataSourceContainer.class.getClassLoader() + ":" + dsc.getClass().getClassLoader());

        DataSourceHandler handler = dsc.get("winportDomainReadService");

        Object r = handler.handler(new Object[]{"listTopDomain", "sampleuser01"});
        System.out.println(r);
    }
}
