package com.alibaba.antx.plugin;

import com.alibaba.antx.AntxInitializationException;
import com.alibaba.antx.AntxRuntime;
import com.alibaba.antx.AntxUtil;
import com.alibaba.antx.msgcat.Messages;
import com.alibaba.antx.util.Profiler;
import com.werken.classworlds.ClassWorld;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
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
    public static final File TMP;
    public static final File HOME;
    public static final File LOCAL;

    static {
        try {
            TMP = Files.createTempDirectory("antx-plugin").toFile();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // unconfigured log4j logs at DEBUG, where Jelly's Ant tags print half-built Ant objects
        Logger.getRootLogger().setLevel(Level.WARN);
        Logger.getRootLogger().addAppender(new NullAppender());
        HOME = new File(TMP, "home");
        LOCAL = new File(TMP, "local");
        new File(HOME, "plugins").mkdirs();
        new File(TMP, "user").mkdirs();
    }

    public int code;
    public String out;

    /**
     * Runs the goals on dir/project.xml; "-g", "-E", "-d", "-e" among them act as those options.
     */
    public static AntxRun run(File dir, String... goals) throws Exception {
        AntxRun run = new AntxRun();

        System.setProperty("antx.home", HOME.getAbsolutePath());
        System.setProperty("antx.home.local", LOCAL.getAbsolutePath());
        System.setProperty("user.home", new File(TMP, "user").getAbsolutePath());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Field world = AntxUtil.class.getDeclaredField("classWorld");

        world.setAccessible(true);
        world.set(null, null);

        ClassWorld classWorld = new ClassWorld();

        classWorld.newRealm("root");
        classWorld.newRealm("root.antx");

        AntxRuntime runtime = new AntxRuntime(classWorld);
        ArrayList names = new ArrayList(Arrays.asList(goals));

        runtime.setOut(bytes);
        runtime.setErr(bytes);
        runtime.setNoBanner(true);
        boolean displayGoals = names.remove("-g");

        runtime.setDisplayGoals(displayGoals);
        runtime.setEmacsMode(names.remove("-E"));
        runtime.setDebugMode(names.remove("-d"));
        runtime.setPrintErrorStacktraces(names.remove("-e"));
        runtime.setFindPomDescriptor(new File(dir, "project.xml").getAbsolutePath());
        runtime.setGoalNames(names);
        Messages.initialize();
        Profiler.start("test");

        try {
            runtime.prepare();

            if (!displayGoals) {
                runtime.attainGoals();
            }
        } catch (AntxInitializationException e) {
            runtime.printException(e);
            run.code = 20;
        } catch (Exception e) {
            runtime.printException(e);
            run.code = 30;
        } finally {
            Profiler.release();
        }

        run.out = bytes.toString();
        return run;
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

        OutputStream out = new FileOutputStream(file);
        ZipOutputStream zip = new ZipOutputStream(out);

        for (int i = 0; i < entries.length; i += 2) {
            zip.putNextEntry(new ZipEntry(entries[i]));
            zip.write(entries[i + 1].getBytes("UTF-8"));
            zip.closeEntry();
        }

        zip.close();
        return file;
    }
}
