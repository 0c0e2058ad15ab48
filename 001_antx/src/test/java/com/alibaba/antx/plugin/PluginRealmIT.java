/*
 * Builds a real plugin and runs it through the built home in a child process. Two sources are
 * compiled with the system Java compiler against the home's lib jars, then packed with
 * plugin.jelly and use.jelly into a jar under a local plugins dir. A project from AntxRun.project
 * gives the second goal; the script is started with demo:run and hello and the test user.home and
 * antx.home.local. The test reads all output to end of stream, checks exit 0 and the output order,
 * and finally checks that a plugin cache file now exists under the local dir.
 */
package com.alibaba.antx.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.antx.AntxRun;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.Test;

/**
 * A plugin jar with its own Ant task and tag library classes, run by bin/antx of the built home:
 * the plugin dir joins realm root.antx, so Ant (loaderref="classloader.antx") and Jelly
 * (antx:registerTagLibrary, or a "jelly:class" namespace) find the classes.
 */
public class PluginRealmIT {
    @Test
    public void pluginClassesJoinTheAntxRealm() throws Exception {
        // Resolved against the test JVM's working dir, where the built home must already exist.
        File home = new File("target/antx").getAbsoluteFile();
        File tmp = Files.createTempDirectory("antx-it").toFile();
        File src = new File(tmp, "src/demo");

        AntxRun.write(new File(src, "HelloTask.java"), "package demo; public class HelloTask extends "
                + "org.apache.tools.ant.Task { public void execute() { log(\"hello from task\"); } }");
        AntxRun.write(new File(src, "Tags.java"), "package demo; import org.apache.commons.jelly.*;"
                + " public class Tags extends TagLibrary { public Tags() { registerTag(\"say\", Say.class); }"
                + " public static class Say extends TagSupport { public void doTag(XMLOutput out)"
                + " throws JellyTagException { try { out.write(\"said by tag\\n\"); }"
                + " catch (Exception e) { throw new JellyTagException(e); } } } }");

        File classes = new File(tmp, "classes");
        String lib = new File(home, "lib").getPath();

        classes.mkdirs();
        // The compiler returns 0 on success, and the null streams make it use the standard ones;
        // compiling against the home's own Ant and Jelly jars ties the classes to those versions.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(),
                "-cp", lib + "/ant-1.6.5.jar" + File.pathSeparator + lib + "/commons-jelly-1.0.jar",
                new File(src, "HelloTask.java").getPath(), new File(src, "Tags.java").getPath()));

        // Passed as antx.home.local below, so the jar in plugins under it is the plugin the run
        // picks up.
        File local = new File(tmp, "local");
        File jar = new File(local, "plugins/demo-1.0.jar");

        jar.getParentFile().mkdirs();

        JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar.toPath()));

        // The nested Say class compiles to its own Tags$Say.class file and has to be packed along
        // with the other two.
        for (String name : new String[] {"demo/HelloTask.class", "demo/Tags.class", "demo/Tags$Say.class"}) {
            out.putNextEntry(new JarEntry(name));
            out.write(Files.readAllBytes(new File(classes, name).toPath()));
        }

        out.putNextEntry(new JarEntry("plugin.jelly"));
        // Registers the tag library when the plugin script loads, then the goal defines the Ant
        // task with loaderref and includes use.jelly from the same jar.
        out.write(("<project xmlns:j='jelly:core' xmlns:antx='jelly:antx'>"
                + "<antx:registerTagLibrary uri='demo:tags' class='demo.Tags'/>"
                + "<goal name='demo:run' description='Runs the demo'>"
                + "<taskdef name='hellotask' classname='demo.HelloTask' loaderref='classloader.antx'/>"
                + "<hellotask/><j:include uri='use.jelly'/></goal></project>").getBytes("UTF-8"));
        out.putNextEntry(new JarEntry("use.jelly"));
        // The same tag is reached twice, once by the registered uri and once by a jelly namespace
        // naming the class, so "said by tag" must appear twice.
        out.write(("<j:jelly xmlns:j='jelly:core' xmlns:d='demo:tags' xmlns:e='jelly:demo.Tags'>"
                + "<d:say/><e:say/></j:jelly>").getBytes("UTF-8"));
        out.close();

        // Made under AntxRun's shared temp dir, not under tmp; its hello goal runs after the
        // plugin goal.
        File dir = AntxRun.project("it-project", "<project default='hello'><goal name='hello'>"
                + "<echo>hello</echo></goal></project>");
        // The script is started directly rather than through sh, with the banner off and the goals
        // demo:run then hello.
        ProcessBuilder pb = new ProcessBuilder(new File(home, "bin/antx").getPath(), "-b", "demo:run", "hello");

        pb.environment().put("ANTX_OPTS", "-Duser.home=" + tmp + " -Dantx.home.local=" + local);
        pb.directory(dir).redirectErrorStream(true);

        Process process = pb.start();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];

        // Read to end of stream before waitFor, so the child never blocks on a full pipe.
        for (int n; (n = process.getInputStream().read(buffer)) > 0;) {
            bytes.write(buffer, 0, n);
        }

        String text = bytes.toString("UTF-8");

        assertEquals(text, 0, process.waitFor());
        // Traced: the demo:run header, the task's log line, the two tag outputs, then the hello
        // goal with its echo, and finally the summary lines.
        AntxRun.assertOrder(text, "demo:run:", "hello from task", "said by tag", "said by tag",
                "hello:", "    [echo] hello", "Attaining Goals", "Total time");
        // Running the plugin leaves its plugin.cache in unpacked-plugins under the local dir.
        assertTrue(new File(local, "unpacked-plugins/plugin.cache").isFile());
    }
}
