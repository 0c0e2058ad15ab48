package com.alibaba.antx;

import static org.junit.Assert.assertTrue;

import com.alibaba.antx.msgcat.Messages;
import com.alibaba.antx.util.Profiler;
import com.werken.classworlds.ClassWorld;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.varia.NullAppender;

/**
 * Test helper: runs antx in this JVM as Main joins it (AntxRuntime prepare and attainGoals, exit
 * codes 0, 20, 30), with antx.home, antx.home.local and user.home in a temp dir.
 */
public class AntxRun {
    /** The temp dir of the projects and of home, local and user; new with each newHome(). */
    public static File TMP;
    public static File HOME;
    public static File LOCAL;

    static {
        // unconfigured log4j logs at DEBUG, where Jelly's Ant tags print half-built Ant objects
        Logger.getRootLogger().setLevel(Level.WARN);
        Logger.getRootLogger().addAppender(new NullAppender());
        newHome();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(TMP)));
    }

    public int code;
    /** The output, then "FAILED: " and the message of each exception of a failure's chain. */
    public String out;
    public AntxRuntime runtime;

    /**
     * Starts later runs in a new, empty temp dir (the previous one is removed), so that no test
     * sees the plugins, repositories or projects of another.
     */
    public static void newHome() {
        if (TMP != null) {
            delete(TMP);
        }

        try {
            TMP = Files.createTempDirectory("antx-test").toFile();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        HOME = new File(TMP, "home");
        LOCAL = new File(TMP, "local");
        new File(HOME, "plugins").mkdirs();
        new File(TMP, "user").mkdirs();
    }

    private static void delete(File file) {
        File[] files = file.listFiles();

        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }

        file.delete();
    }

    /**
     * Runs the goals on dir/project.xml; "-g", "-E", "-d", "-e", "-r" and "-p name", "-s name"
     * among them act as those options.
     */
    public static AntxRun run(File dir, String... goals) throws Exception {
        AntxRun run = new AntxRun();
        Properties saved = (Properties) System.getProperties().clone();

        System.setProperty("antx.home", HOME.getAbsolutePath());
        System.setProperty("antx.home.local", LOCAL.getAbsolutePath());
        System.setProperty("user.home", new File(TMP, "user").getAbsolutePath());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Field world = AntxUtil.class.getDeclaredField("classWorld");

        world.setAccessible(true);
        world.set(null, null);

        ClassWorld classWorld = new ClassWorld();

        classWorld.newRealm(AntxConstant.CLASS_LOADER_ROOT);
        classWorld.newRealm(AntxConstant.CLASS_LOADER_ANTX);

        AntxRuntime runtime = run.runtime = new AntxRuntime(classWorld);
        List names = new ArrayList(Arrays.asList(goals));

        runtime.setOut(bytes);
        runtime.setErr(bytes);
        runtime.setNoBanner(true);
        boolean displayGoals = names.remove("-g");

        runtime.setDisplayGoals(displayGoals);
        runtime.setEmacsMode(names.remove("-E"));
        runtime.setDebugMode(names.remove("-d"));
        runtime.setPrintErrorStacktraces(names.remove("-e"));
        runtime.setPreloadRepository(names.remove("-r"));
        runtime.setProfile(option(names, "-p"));
        runtime.setSection(option(names, "-s"));
        runtime.setFindPomDescriptor(new File(dir, "project.xml").getAbsolutePath());
        runtime.setGoalNames(names);
        Messages.initialize();
        Profiler.start("test");
        StringBuffer failure = new StringBuffer();

        try {
            runtime.prepare();

            if (!displayGoals) {
                runtime.attainGoals();
            }
        } catch (Exception e) {
            runtime.printException(e);
            run.code = e instanceof AntxInitializationException ? AntxConstant.RC_INIT_ERROR : AntxConstant.RC_ERROR;

            for (Throwable t = e; t != null; t = t.getCause()) {
                failure.append("\nFAILED: ").append(t.getMessage());
            }
        } finally {
            Profiler.release();
            // other tests of this JVM keep their own system properties
            System.setProperties(saved);
        }

        run.out = bytes.toString() + failure;
        return run;
    }

    /**
     * Removes the option and its value from the names, returns the value or null.
     */
    private static String option(List names, String option) {
        int i = names.indexOf(option);

        if (i < 0) {
            return null;
        }

        names.remove(i);
        return (String) names.remove(i);
    }

    /**
     * Asserts that the parts come in this order in the output.
     */
    public static void assertOrder(String out, String... parts) {
        int at = -1;

        for (int i = 0; i < parts.length; i++) {
            int next = out.indexOf(parts[i], at + 1);

            assertTrue(parts[i] + " in order in:\n" + out, next > at);
            at = next;
        }
    }

    /**
     * Writes a file (and its dirs) with the given text.
     */
    public static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    /**
     * A project dir with project.xml of that id and the given project.jelly.
     */
    public static File project(String name, String jelly) throws IOException {
        File dir = new File(TMP, name);

        write(new File(dir, "project.xml"), "<project id=\"test/" + name + "\"/>");
        write(new File(dir, "project.jelly"), jelly);
        return dir;
    }

    /**
     * A jar of name/text pairs.
     */
    public static File jar(File file, String... entries) throws IOException {
        file.getParentFile().mkdirs();

        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));

        for (int i = 0; i < entries.length; i += 2) {
            zip.putNextEntry(new ZipEntry(entries[i]));
            zip.write(entries[i + 1].getBytes("UTF-8"));
            zip.closeEntry();
        }

        zip.close();
        return file;
    }
}
