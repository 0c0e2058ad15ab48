/*
 * Integration tests that start the built antx shell script as a child process and check its exit
 * code and console output for help and locales, ~/.antxrc defaults, property sources, -f, -P and
 * -e, console mode and a broken descriptor. setUp builds a fresh home folder and a project with a
 * "show" goal that echoes five properties and a "fail" goal; each test then calls run, which
 * starts the script in a chosen working dir, feeds optional stdin, gathers stdout and stderr
 * together and waits for the exit. The exit values checked are 0, 10 for a bad option or locale,
 * 20 for a descriptor that cannot be read and 30 for a failing goal.
 */
package com.alibaba.antx.cli;

import static com.alibaba.antx.AntxRun.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs bin/antx of the built home (target/antx) as a user would, with user.home and
 * antx.home.local in a temporary dir.
 */
public class AntxHomeIT {

    /**
     * The rule gives each test new folders and deletes them afterwards, so no .antxrc or
     * properties file written by one test reaches another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Passed to the child as user.home, and with "/.antx" appended as antx.home.local; tests put
     * .antxrc and antx.properties here.
     */
    private File home;

    private File proj;

    @Before
    public void setUp() throws IOException {
        // Created through the rule on every test, so home and proj are always empty when setUp
        // begins.
        home = tmp.newFolder("home");
        proj = tmp.newFolder("proj");
        // The empty sub dir lets options() start below the descriptor so that -f must search
        // upward for it.
        new File(proj, "sub").mkdir();
        write(new File(proj, "project.xml"), "<project id=\"test/cli\"/>");
        // A property that is not set prints as empty here, which properties() relies on when it
        // expects "c= flag=".
        write(new File(proj, "project.jelly"), "<project default=\"show\" xmlns:j=\"jelly:core\">\n"
                + "  <goal name=\"show\"><echo>a=${a} b=${b} c=${c} flag=${flag} repo=${antx.repository.local}</echo></goal>\n"
                + "  <goal name=\"fail\"><fail message=\"boom\"/></goal>\n</project>\n");
    }

    /** Help, localized help, a bad option and a bad locale; the total time line. */
    @Test
    public void help() throws Exception {
        // A null input writes nothing, and run closes stdin at once either way.
        Result r = run(proj, null, "-h");
        assertEquals(r.out, 0, r.exit);
        assertTrue(r.out, r.out.startsWith("Usage: antx [options] [goal [goal2 [goal3] ...]]"));
        // Each letter must appear as two spaces, a dash, the letter and a space, so an option
        // dropped from the usage text fails with its letter as the message.
        String[] opts = { "h", "i", "l", "f", "D", "u", "b", "g", "e", "E", "d", "p", "s", "r", "P", "c" };
        for (int i = 0; i < opts.length; i++) {
            assertTrue(opts[i], r.out.contains("  -" + opts[i] + " "));
        }
        assertTrue(r.out.contains("Dump the profiler tree") && r.out.contains("Console mode"));
        assertTrue(r.out.contains("Total time: "));

        // -l takes locale:charset; the expected Chinese text matches only because run decodes the
        // output as UTF-8.
        r = run(proj, null, "-l", "zh_CN:utf8", "-h");
        assertEquals(0, r.exit);
        assertTrue(r.out, r.out.startsWith("使用方法：antx [可选参数]") && r.out.contains("控制台模式"));
        assertTrue(r.out.contains("总耗费时间："));

        r = run(proj, null, "-x");
        assertEquals(10, r.exit);
        assertTrue(r.out.contains("Usage: antx"));

        r = run(proj, null, "-l", "xx_YY", "-h");
        assertEquals(10, r.exit);
    }

    /** ~/.antxrc lies beneath the command line; -i ignores it. */
    @Test
    public void antxrc() throws Exception {
        // The rc file holds a trailing "#" comment and two -D options on one line; the run below
        // expects no banner and a=rc from the file, but b=cli because the command line beats the
        // file's b=rc.
        write(new File(home, ".antxrc"), "-b   # no banner\n-D a=rc -D b=rc\n");
        Result r = run(proj, null, "-D", "b=cli", "show");
        assertEquals(r.out, 0, r.exit);
        assertFalse(r.out.contains("A n t X"));
        assertTrue(r.out, r.out.contains("a=rc b=cli"));

        r = run(proj, null, "-i", "show");
        assertTrue(r.out.contains("A n t X"));
        assertFalse(r.out.contains("a=rc"));
    }

    /** -D, bare name=value, antx.properties beside project.xml over ~/antx.properties, -u. */
    @Test
    public void properties() throws Exception {
        // Sources for a, b and c: the project's antx.properties sets a and b, ~/antx.properties
        // sets b and c, and other.properties is read only through -u.
        write(new File(proj, "antx.properties"), "a=file\nb=file\n");
        write(new File(home, "antx.properties"), "b=home\nc=home\n");
        write(new File(proj, "other.properties"), "b=other\n");
        Result r = run(proj, null, "-b", "-D", "a=cli", "-D", "flag", "c=bare", "show");
        // Traced: a=cli because -D beats the project file, b=file because the project file beats
        // the home file, c=bare because a bare name=value argument beats the home file, flag=true
        // from a -D with no value, and the repository sits under antx.home.local.
        assertTrue(r.out, r.out.contains("a=cli b=file c=bare flag=true repo="
                + home + "/.antx/repository"));

        r = run(proj, null, "-b", "-u", "other.properties", "show");
        // With -u, b comes from other.properties and c stays empty, so ~/antx.properties is not
        // read in that run.
        assertTrue(r.out, r.out.contains(" b=other c= flag="));
    }

    /** -f finds the descriptor upward, -P dumps the profiler, -e prints the stack trace. */
    @Test
    public void options() throws Exception {
        // After the rename no project.xml is left, so the run below succeeds only if -f finds
        // build.xml by searching up from sub.
        new File(proj, "project.xml").renameTo(new File(proj, "build.xml"));
        Result r = run(new File(proj, "sub"), null, "-f", "build.xml", "-P", "show");
        assertEquals(r.out, 0, r.exit);
        assertTrue(r.out.contains("Project descriptor file: " + new File(proj, "build.xml").getCanonicalPath()));
        assertTrue(r.out.contains("[echo] a="));
        // (?s) lets . match newlines; after the total time comes a dashed line, then the profiler
        // root entry with its milliseconds and an indented child entry for attaining goals.
        assertTrue(r.out, r.out.matches("(?s).*Total time: .*---\n0 \\[\\d+ms\\] - Starting antx\n  .*Attaining goals.*"));

        r = run(proj, null, "-b", "-f", "build.xml", "fail");
        assertEquals(30, r.exit);
        // Without -e the failure message shows, but no stack frame line starting with a tab and
        // "at ".
        assertTrue(r.out.contains("boom") && !r.out.contains("\tat "));
        r = run(proj, null, "-b", "-e", "-f", "build.xml", "fail");
        assertEquals(30, r.exit);
        assertTrue(r.out.contains("\tat "));
    }

    /** Console mode goes on after a failure and leaves on quit with exit 0. */
    @Test
    public void console() throws Exception {
        // Six input lines: show, an empty line, fail, show, quit, then one more show that must
        // never run.
        Result r = run(proj, "show\n\nfail\nshow\nquit\nshow\n", "-b", "-c");
        assertEquals(r.out, 0, r.exit);
        // Exactly two echoes: the two "show" lines before quit; the failing goal did not end the
        // session.
        assertEquals(r.out, 2, r.out.split("\\[echo\\] a=", -1).length - 1);
        assertTrue(r.out.contains("boom"));
        // Five prompts, one for each line read up to and including quit, so the empty line also
        // gets a new prompt.
        assertEquals(r.out, 5, r.out.split("antx> ", -1).length - 1);
    }

    /** A descriptor that cannot be read fails initialization with exit 20. */
    @Test
    public void initializationFailure() throws Exception {
        // The unterminated tag makes the descriptor unreadable XML.
        write(new File(proj, "project.xml"), "<project");
        Result r = run(proj, null, "-b", "show");
        assertEquals(r.out, 20, r.exit);
        // The total time line is printed even when initialization fails.
        assertTrue(r.out.contains("Total time: "));
    }

    /**
     * Runs the script through sh by an absolute path taken from the test JVM's working dir;
     * JAVA_HOME points at the JVM running the test, and ANTX_OPTS forces an English locale so the
     * English texts asserted elsewhere match.
     */
    private Result run(File dir, String input, String... args) throws Exception {
        List cmd = new ArrayList();
        cmd.add("sh");
        cmd.add(new File("target/antx/bin/antx").getAbsolutePath());
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
        pb.environment().put("JAVA_HOME", System.getProperty("java.home"));
        pb.environment().put("ANTX_OPTS", "-Duser.language=en -Duser.country=US -Duser.home=" + home
                + " -Dantx.home.local=" + home + "/.antx");
        // Removed so an ANTX_HOME set in the surrounding environment does not reach the script.
        pb.environment().remove("ANTX_HOME");
        Process p = pb.start();
        OutputStream stdin = p.getOutputStream();
        if (input != null) {
            stdin.write(input.getBytes("UTF-8"));
        }
        // Closing stdin gives the child end of input right after the given text.
        stdin.close();
        InputStream stdout = p.getInputStream();
        // All output is read before waitFor, so the child cannot block on a full pipe while the
        // test waits on it.
        byte[] buf = readAll(stdout);
        // waitFor returns false if the process still runs after 60 seconds, which fails the test
        // instead of hanging it.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        Result r = new Result();
        r.exit = p.exitValue();
        r.out = new String(buf, "UTF-8");
        return r;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // A blocking read returns at least one byte or -1 at end of stream, so the loop ends only
        // when the child closes its output.
        for (int n; (n = in.read(b)) > 0;) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Exit value and the combined stdout and stderr of one run, decoded as UTF-8.
     */
    private static class Result {
        int exit;

        String out;
    }
}
