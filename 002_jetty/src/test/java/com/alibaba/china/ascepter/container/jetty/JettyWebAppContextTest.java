/*
 * Runs Jetty from its XML configuration once for the class, with ascepter.home pointing at the
 * built home and port 0, and checks the deployed web app: its page, the engine class and its
 * loader, the web app's class loading and the registered plugin. Because the deployment keeps
 * static state, stopJetty resets AscepterDeployment's fields and clears the system properties
 * after all tests. addClassPathSkipsEngineEntries builds its own loader and needs no server;
 * deploysOnlyOneEngine relies on the engine the server already deployed.
 */
package com.alibaba.china.ascepter.container.jetty;

import static org.junit.Assert.*;

import com.alibaba.china.ascepter.client.application.ClientProbe;
import com.alibaba.china.ascepter.datasource.DataSourceContainer;
import com.alibaba.courier.plugin.PluginFactory;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.xml.XmlConfiguration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts src/main/jetty/jetty.xml on a free port with the ascepter home the build lays out. The engine is
 * deployed once per JVM (static state), so every test of a deployed engine is here.
 */
public class JettyWebAppContextTest {
    /**
     * The engine class name, present only in the engine jar of the ascepter home's lib.
     */
    static final String ENGINE = "com.alibaba.china.ascepter.server.runtime.Engine";

    /**
     * A class rule, so its folders outlive single tests like the shared server does.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static Server server;
    static JettyWebAppContext context;

    @BeforeClass
    public static void startJetty() throws Exception {
        System.setProperty("ascepter.home", "target/ascepter-home");
        // Port 0 makes the connector take a free port, read back from the connector in
        // servesPageWithEngineDeployed.
        System.setProperty("jetty.port", "0");
        server = (Server) new XmlConfiguration(new File("src/main/jetty/jetty.xml").toURI().toURL()).configure();
        server.start();
        // The configuration must make the web app context the server's handler, or this cast
        // fails.
        context = (JettyWebAppContext) server.getHandler();
    }

    @AfterClass
    public static void stopJetty() throws Exception {
        server.stop();
        System.clearProperty("ascepter.home");
        System.clearProperty("jetty.port");
        // Clears the deployment's static fields, so a later deployment in this JVM is not refused
        // as a second engine.
        AscepterDeployment.ascepterEngineClass = null;
        AscepterDeployment.ascepterClassLoader = null;
    }

    @Test
    public void servesPageWithEngineDeployed() throws Exception {
        URL page = new URL("http://127.0.0.1:" + server.getConnectors()[0].getLocalPort() + "/");
        InputStream in = page.openStream();
        try {
            // The "\A" delimiter makes the whole response one token.
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("Ascepter web app is up"));
        } finally {
            in.close();
        }
        assertTrue(AscepterDeployment.isAscepterDeployed());
        // The engine class was loaded by the deployment's engine loader, whose app loader is the
        // web app's loader.
        assertSame(AscepterDeployment.ascepterClassLoader, AscepterDeployment.ascepterEngineClass.getClassLoader());
        assertSame(context.getClassLoader(), AscepterDeployment.ascepterClassLoader.getAppClassLoader());
        // The plugin exists only once the engine has started.
        assertNotNull(PluginFactory.instance.getPlugin("dataSourceContainer"));
    }

    /** Shared names come from the engine's loader even when the web app has its own copy; client ones do not. */
    @Test
    public void sharedPackagesComeFromEngine() throws Exception {
        // Copies of a shared class and a client class are put on the web loader's path.
        File classes = tmp.newFolder("classes");
        copyClass(DataSourceContainer.class, classes);
        copyClass(ClientProbe.class, classes);
        JettyWebClassloader webLoader = (JettyWebClassloader) context.getClassLoader();
        webLoader.addClassPath(classes.getPath());

        // The engine name and the shared class resolve to the engine's classes despite the web
        // app's copy; the client class loads from the web loader itself.
        assertSame(AscepterDeployment.ascepterEngineClass, webLoader.loadClass(ENGINE));
        assertSame(DataSourceContainer.class, webLoader.loadClass(DataSourceContainer.class.getName()));
        assertSame(webLoader, webLoader.loadClass(ClientProbe.class.getName()).getClassLoader());
    }

    @Test
    public void addClassPathSkipsEngineEntries() throws Exception {
        File dir = tmp.newFolder("lib");
        File engineLib = tmp.newFolder("ascepter", "lib");
        File client = tmp.newFolder("ascepter", "client", "application");
        JettyWebClassloader loader = new JettyWebClassloader(new WebAppContext());
        // ';' and ',' both separate; the entry under ascepter/lib is skipped while
        // ascepter/client/application is kept.
        loader.addClassPath(dir + ";" + engineLib + "," + client);
        assertEquals(Arrays.asList(dir.toURI().toURL(), client.toURI().toURL()), Arrays.asList(loader.getURLs()));
        try {
            // A jar: URL entry is refused with IllegalArgumentException.
            loader.addClassPath("jar:file:/none.jar!/a");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void deploysOnlyOneEngine() throws Exception {
        AscepterDeployment dp = new AscepterDeployment();
        dp.setAscepterHome(new File(tmp.getRoot(), "missing").getPath());
        dp.deploy(); // no home: nothing to deploy
        // With the real home the deployment finds Jetty's engine already deployed and throws.
        dp.setAscepterHome("target/ascepter-home");
        try {
            dp.deploy();
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("Could not deploy multi Ascepter engine"));
        }
    }

    private static void copyClass(Class<?> c, File dir) throws Exception {
        File f = new File(dir, c.getName().replace('.', '/') + ".class");
        f.getParentFile().mkdirs();
        // The simple name resolves against the class's own package, matching the path built above.
        InputStream in = c.getResourceAsStream(c.getSimpleName() + ".class");
        try {
            Files.copy(in, f.toPath());
        } finally {
            in.close();
        }
    }
}
