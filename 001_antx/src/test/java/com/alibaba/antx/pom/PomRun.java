package com.alibaba.antx.pom;

import com.alibaba.antx.AntxSession;
import com.alibaba.antx.AntxUtil;
import com.alibaba.antx.jelly.AntxJellyContext;
import com.alibaba.antx.jelly.FlushXMLOutput;
import com.alibaba.antx.util.Profiler;
import com.werken.classworlds.ClassWorld;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.jelly.XMLOutput;

/**
 * Test helper: runs projects as AntxRuntime joins them (root context from AntxUtil, an
 * AntxSession over it, -p/-s as antx.profile/antx.section), with antx.home, antx.home.local and
 * user.home in a temp dir.
 */
public class PomRun {
    public static final File TMP;

    static {
        try {
            TMP = Files.createTempDirectory("antx-pom").toFile();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public AntxSession session;
    public ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * Opens the session of dir/project.xml (its project created) with the profile and section,
     * either may be null.
     */
    public static PomRun open(String dir, String profile, String section) throws Exception {
        String[] names = { "antx.home", "antx.home.local", "user.home" };
        String[] dirs = { "home", "local", "user" };
        String[] saved = new String[names.length];

        for (int i = 0; i < names.length; i++) {
            saved[i] = System.getProperty(names[i]);
            System.setProperty(names[i], new File(TMP, dirs[i]).getAbsolutePath());
        }

        if (AntxUtil.getClassWorld() == null) {
            ClassWorld world = new ClassWorld();

            world.newRealm("root");
            world.newRealm("root.antx");
            AntxUtil.setClassWorld(world);
        }

        PomRun run = new PomRun();
        Profiler.start("test");

        try {
            AntxJellyContext root = AntxUtil.createRootContext(new File(TMP, "user/antx.properties"));

            root.setXMLOutput(new FlushXMLOutput(XMLOutput.createXMLOutput(run.out, false)));

            if (profile != null || section != null) {
                root.setProfileName(profile);
                root.setSectionName(section);
            }

            run.session = new AntxSession();
            run.session.setRootContext(root);
            run.session.setRootDescriptorFile(new File(TMP, dir + "/project.xml"));
            root.setAntxSession(run.session);
            run.session.initialize();
        } finally {
            Profiler.release();

            // other tests of this JVM keep their own homes
            for (int i = 0; i < names.length; i++) {
                if (saved[i] == null) {
                    System.clearProperty(names[i]);
                } else {
                    System.setProperty(names[i], saved[i]);
                }
            }
        }

        return run;
    }

    /**
     * Attains the goals on the current project and returns the output.
     */
    public String attain(String... goals) throws Exception {
        session.getCurrentProject().setGoalNames(Arrays.asList(goals));
        session.attainGoals();
        root().getXMLOutput().flush();
        return out.toString("UTF-8");
    }

    public AntxJellyContext root() {
        return session.getRootContext();
    }

    /**
     * Writes TMP/path with the text.
     */
    public static void write(String path, String text) throws IOException {
        File file = new File(TMP, path);

        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }
}
