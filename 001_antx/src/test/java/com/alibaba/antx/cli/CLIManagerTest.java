/*
 * Unit tests of CLIManager's parsing: a command line merged over a defaults command line,
 * rejection of malformed arguments, and reading options from an argument file such as ~/.antxrc.
 * The defaults are themselves parsed with null defaults and then handed to the second parse; init
 * runs once before all tests so that messages and the parser are initialized first.
 */
package com.alibaba.antx.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.antx.msgcat.Messages;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.apache.commons.cli.CommandLine;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CLIManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs once before any test; Messages is initialized before CLIManager, in this order.
     */
    @BeforeClass
    public static void init() {
        Messages.initialize();
        CLIManager.initialize();
    }

    /** Defaults count only where the command line is silent; -D values and name=value args add up. */
    @Test
    public void defaultsLieBeneathCommandLine() throws Exception {
        // The defaults use both "-D a=1" and the attached form "-Dx", and give one goal and one
        // name=value argument.
        CommandLine defaults = CLIManager.parse(new String[] { "-b", "-l", "us", "-D", "a=1", "-Dx", "goalA", "p=q" }, null);
        CommandLine cli = CLIManager.parse(new String[] { "-l", "china", "-D", "a=2", "hello" }, defaults);

        assertTrue(cli.hasOption("b"));
        assertEquals("china", cli.getOptionValue("l"));
        // -D values add up, those of the defaults first, instead of replacing each other.
        assertEquals(Arrays.asList("a=1", "x", "a=2"), Arrays.asList(cli.getOptionValues("D")));
        // The defaults' goal goalA is dropped because the command line names a goal, while the
        // defaults' p=q is kept ahead of hello.
        assertEquals(Arrays.asList("p=q", "hello"), cli.getArgList());
        // With no arguments on the command line, both goalA and p=q come from the defaults.
        assertEquals(Arrays.asList("goalA", "p=q"), CLIManager.parse(new String[] { "-e" }, defaults).getArgList());
    }

    @Test
    public void badCommandLines() {
        // An unknown short option, -l without its value, and an unknown long option.
        String[][] bad = { { "-x" }, { "-l" }, { "--nosuch" } };

        for (int i = 0; i < bad.length; i++) {
            try {
                CLIManager.parse(bad[i], null);
                fail(bad[i][0]);
            } catch (CommandLineParseException e) {
                // expected
            }
        }
    }

    /** ~/.antxrc: white space separated, quotes, comments; a missing file is no error, a bad one is. */
    @Test
    public void argumentFile() throws Exception {
        File rc = new File(tmp.getRoot(), ".antxrc");

        // A file that does not exist yields null, not an exception.
        assertNull(CLIManager.parseFileAsArguments(rc));

        // Single quotes and double quotes each keep a space inside one argument, a "#" after white
        // space starts a comment, and the "#" inside g#1 does not.
        write(rc, "# defaults\n-b -D 'msg=hello world' # comment\n\"-Dq=a b\" g#1\n");
        CommandLine cli = CLIManager.parseFileAsArguments(rc);

        assertTrue(cli.hasOption("b"));
        assertEquals(Arrays.asList("msg=hello world", "q=a b"), Arrays.asList(cli.getOptionValues("D")));
        assertEquals(Arrays.asList("g#1"), cli.getArgList());

        write(rc, "-x");
        try {
            CLIManager.parseFileAsArguments(rc);
            fail();
        } catch (CommandLineParseException e) {
            // The parse error names the file by its absolute path.
            assertTrue(e.getMessage().contains(rc.getAbsolutePath()));
        }
    }

    private static void write(File file, String text) throws Exception {
        OutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }
}
