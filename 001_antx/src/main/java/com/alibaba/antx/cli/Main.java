package com.alibaba.antx.cli;

import com.alibaba.antx.AntxConstant;
import com.alibaba.antx.AntxException;
import com.alibaba.antx.AntxInitializationException;
import com.alibaba.antx.AntxRuntime;
import com.alibaba.antx.AntxUtil;
import com.alibaba.antx.msgcat.MessageKey;
import com.alibaba.antx.msgcat.Messages;
import com.alibaba.antx.util.FileUtil;
import com.alibaba.antx.util.Profiler;
import org.apache.commons.cli.CommandLine;
import com.alibaba.antx.util.i18n.LocaleInfo;
import com.alibaba.antx.util.i18n.UnsupportedLocaleException;
import com.werken.classworlds.ClassWorld;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * Command-line entry into the antx
 */
public class Main {
    private CommandLine cli;

    private AntxRuntime runtime;

    /**
     * The command line main
     *
     * @param args         命令行参数
     * @param parentClassWorld the ClassWorld passed to the runtime
     */
    public static void main(final String[] args, final ClassWorld parentClassWorld) {
        // Lines after the try/finally run only if run() returns normally. They dereference
        // runtime, which run() assigns before anything else.
        final Main main = new Main();

        // The root profiler entry spans the whole run. Its duration is printed below as the total
        // time.
        Profiler.start("Starting antx");

        int exitCode = AntxConstant.RC_OK;

        try {
            exitCode = main.run(args, parentClassWorld);
        } finally {
            Profiler.release();
        }

        main.runtime.getOut().println(AntxUtil.printDuration(MessageKey.TOTAL_TIME, Profiler.getEntry().getDuration()));
        main.runtime.getOut().println();

        // cli stays null when parsing failed before it was assigned. Option -P dumps the profiler
        // tree.
        if (main.cli != null && main.cli.hasOption("P")) {
            main.runtime.getOut().println("-------------------------------------------");
            main.runtime.getOut().println(Profiler.dump("  "));
            main.runtime.getOut().println("-------------------------------------------");
        }

        // exit() is protected so a subclass can replace the System.exit call.
        main.exit(exitCode);
    }

    /**
     * Run with the specified arguments, with the specified ClassWorld.
     *
     * @param args                     arguments
     * @param parentClassWorld the ClassWorld passed to the runtime
     * @return the exit code
     */
    private int run(final String[] args, ClassWorld parentClassWorld) {
        int exitCode = AntxConstant.RC_OK;

        runtime = new AntxRuntime(parentClassWorld);

        // initialize locale first, so we can output any error in a localized manner. Passing 'null'
        // to initializeLocale() is force to initialized using system default.
        try {
            try {
                Profiler.enter("Initializing locale");

                // initializeLocale(null) also sets out/err, which the help output in the catch
                // below writes to.
                initializeLocale(null);
            } finally {
                Profiler.release();
            }

            try {
                Profiler.enter("Initializing command line");

                initializeCommandLine(args);
            } finally {
                Profiler.release();
            }
        } catch (CommandLineParseException e) {
            e.printStackTrace();

            CLIManager.displayHelp(runtime.getOut());

            // Exit codes: 10 means bad command line, 20 means initialization failure, 30 means
            // goal failure outside console mode, and 0 otherwise.
            return AntxConstant.RC_BAD_ARGS;
        }

        // Help returns before system properties or any runtime settings are applied.
        if (cli.hasOption("h")) {
            CLIManager.displayHelp(runtime.getOut());

            return AntxConstant.RC_OK;
        }

        runtime.setNoBanner(cli.hasOption("b"));

        runtime.setDisplayGoals(cli.hasOption("g"));

        // This must run before setGoalNames. It removes every name=value entry from the list
        // returned by getArgList(), so those entries do not become goal names.
        initializeSystemProperties();

        if (cli.hasOption("f")) {
            runtime.setFindPomDescriptor(cli.getOptionValue("f"));
        }

        if (cli.hasOption("u")) {
            runtime.setUserProperties(cli.getOptionValue("u"));
        }

        runtime.setDebugMode(cli.hasOption("d"));

        runtime.setEmacsMode(cli.hasOption("E"));

        // Profile and section are always set together whenever either option is given.
        if (cli.hasOption("p") || cli.hasOption("s")) {
            runtime.setProfile(cli.getOptionValue("p"));
            runtime.setSection(cli.getOptionValue("s"));
        }

        runtime.setPreloadRepository(cli.hasOption("r"));

        runtime.setGoalNames(cli.getArgList());

        runtime.setPrintErrorStacktraces(cli.hasOption("e"));

        boolean consoleMode = cli.hasOption("c");

        try {
            // prepare to run.
            runtime.prepare();

            // attain goals
            if (!cli.hasOption("g") && (!consoleMode || !runtime.getGoalNames().isEmpty())) {
                runtime.attainGoals();
            }
        } catch (AntxInitializationException e) {
            // initialization failed: exit, even in console mode.

            runtime.printException(e);

            return AntxConstant.RC_INIT_ERROR;
        } catch (Exception e) {
            // runtime failure: exit, unless in console mode.

            runtime.printException(e);

            // In console mode a goal failure is only printed and the console still starts. The
            // exit code stays 0.
            if (!consoleMode) {
                return AntxConstant.RC_ERROR;
            }
        }

        if (consoleMode) {
            // switch to console mode

            try {
                // Failure to reset properties is printed but does not stop the console.
                runtime.resetSystemProperties();
            } catch (AntxException e) {
                runtime.printException(e);
            }

            final Console console = new Console(runtime);
            console.run();
        }

        return exitCode;
    }

    /**
     * A null command line forces reinitialization with the system default locale. A non-null one
     * reinitializes only if it has -l. An unsupported locale is reported as a parse error.
     */
    private void initializeLocale(final CommandLine commandLine) throws CommandLineParseException {
        boolean localeChanged = false;

        if (commandLine != null) {
            if (commandLine.hasOption("l")) {
                final String locale = commandLine.getOptionValue("l");

                try {
                    LocaleInfo.setDefault(locale);

                    localeChanged = true;
                } catch (UnsupportedLocaleException e) {
                    throw new CommandLineParseException(e);
                }
            }
        } else {
            localeChanged = true;
        }

        if (localeChanged) {
            // Streams and message catalogs are rebound after every locale change so later output
            // uses the new locale.
            runtime.setOut(System.out);
            runtime.setErr(System.err);

            // messages need initialize if locale changed.
            Messages.initialize();

            // cli also share to need to re-bind.
            CLIManager.initialize();
        }
    }

    /**
     * Options from $HOME/.antxrc act as defaults for the actual arguments.
     */
    private void initializeCommandLine(final String[] args) throws CommandLineParseException {
        // read default options from $HOME/.antxrc
        final CommandLine defaultCommandLine = CLIManager.parseFileAsArguments(new File(FileUtil.getUserHome(), AntxConstant.ANTX_RC));

        try {
            // first, parse cli with default options
            cli = CLIManager.parse(args, defaultCommandLine);

            if (cli.hasOption("i")) {
                // parse again without default arguments

                cli = CLIManager.parse(args, null);
            }

            // try initialize the locale.
            initializeLocale(cli);
        } catch (CommandLineParseException e) {
            // The locale from .antxrc alone is applied before rethrowing, so the parse error is
            // reported in that locale. A bad locale there is ignored and the current one is kept.
            try {
                // try initialize locale using the default result.
                initializeLocale(defaultCommandLine);
            } catch (CommandLineParseException ee) {
                //ignored
            }

            // as initial locale may be done from default option, rethrow the exception to comply
            // the i18n.
            throw e;
        }
    }

    private void initializeSystemProperties() {
        if (cli.hasOption("D")) {
            final String[] names = cli.getOptionValues("D");

            // Each -D value splits at the first '=' and both parts are trimmed. For example, "a =
            // b=c" gives name "a" and value "b=c". Without '=', the value is "true".
            for (int i = 0; i < names.length; i++) {
                final String str = names[i];

                String name = null;
                String value = null;

                final int index = str.indexOf("=");

                if (index == -1) {
                    name = str.trim();
                    value = "true";
                } else {
                    name = str.substring(0, index).trim();
                    value = str.substring(index + 1).trim();
                }

                runtime.setSystemProperty(name, value);
            }
        }

        List args = cli.getArgList();

        for (Iterator i = args.iterator(); i.hasNext(); ) {
            final String arg = (String) i.next();
            final int index = arg.indexOf("=");

            // Any bare argument containing '=' is treated as a system property, split the same way
            // as -D.
            if (index > -1) {
                i.remove();

                final String name = arg.substring(0, index).trim();
                final String value = arg.substring(index + 1).trim();

                runtime.setSystemProperty(name, value);
            }
        }
    }

    /**
     * Exit.
     *
     * @param status status to exit
     */
    protected void exit(int status) {
        System.exit(status);
    }
}
