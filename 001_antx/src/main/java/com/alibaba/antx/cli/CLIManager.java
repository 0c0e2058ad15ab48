package com.alibaba.antx.cli;

import com.alibaba.antx.msgcat.MessageKey;
import com.alibaba.antx.msgcat.Messages;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * The options of the command line, their parsing and the help text. The option texts come from
 * the message catalog, so initialize() runs again after every locale change.
 */
public class CLIManager {

    /**
     * Width of the help text.
     */
    private static final int HELP_WIDTH = 80;

    private static Options options;

    /**
     * (Re)builds the options with the texts of the current locale.
     */
    public static synchronized void initialize() {
        Options opts = new Options();

        opts.addOption(flag("h", MessageKey.CLIManager.DISPLAY_HELP));
        opts.addOption(flag("i", MessageKey.CLIManager.IGNORE_ANTX_RC));
        opts.addOption(valued("l", "locale", MessageKey.CLIManager.SET_LOCALE));
        opts.addOption(valued("f", "file", MessageKey.CLIManager.FIND_POM_DESCRIPTOR));
        opts.addOption(valued("D", "name[=value]", MessageKey.CLIManager.SET_SYSTEM_PROPERTY));
        opts.addOption(valued("u", "file", MessageKey.CLIManager.SET_USER_PROPERTIES));
        opts.addOption(flag("b", MessageKey.CLIManager.NO_BANNER));
        opts.addOption(flag("g", MessageKey.CLIManager.DISPLAY_GOALS));
        opts.addOption(flag("e", MessageKey.CLIManager.PRODUCE_EXCEPTION_STACKTRACES));
        opts.addOption(flag("E", MessageKey.CLIManager.SET_EMACS_MODE));
        opts.addOption(flag("d", MessageKey.CLIManager.SET_DEBUG_MODE));
        opts.addOption(valued("p", "profile", MessageKey.CLIManager.SET_PROFILE));
        opts.addOption(valued("s", "section", MessageKey.CLIManager.SET_SECTION));
        opts.addOption(flag("r", MessageKey.CLIManager.PRELOAD_REPOSITORY));
        opts.addOption(flag("P", MessageKey.CLIManager.PROFILER_DUMP));
        opts.addOption(flag("c", MessageKey.CLIManager.CONSOLE_MODE));

        options = opts;
    }

    private static Option flag(String name, String messageKey) {
        return Option.builder(name).desc(Messages.getString(messageKey)).build();
    }

    private static Option valued(String name, String argName, String messageKey) {
        return Option.builder(name).hasArg().argName(argName).desc(Messages.getString(messageKey)).build();
    }

    private static synchronized Options getOptions() {
        if (options == null) {
            initialize();
        }

        return options;
    }

    /**
     * Parses the arguments. The options of defaults (e.g. from ~/.antxrc, may be null) lie beneath
     * them: a default option counts only where the arguments lack it, except -D, whose default
     * values come first so that the arguments' own values of the same names win. Default name=value
     * arguments come before the arguments' own ones; default goals count only if the arguments
     * name no goal.
     */
    public static CommandLine parse(String[] args, CommandLine defaults) throws CommandLineParseException {
        CommandLine cli;
        List tokens = new ArrayList();

        for (int i = 0; args != null && i < args.length; i++) {
            // -Dname=value as -D name=value: the parser would take "Dname" for an option name
            if (args[i].startsWith("-D") && args[i].length() > 2) {
                tokens.add("-D");
                tokens.add(args[i].substring(2));
            } else {
                tokens.add(args[i]);
            }
        }

        try {
            cli = new DefaultParser().parse(getOptions(), (String[]) tokens.toArray(new String[tokens.size()]));
        } catch (ParseException e) {
            throw new CommandLineParseException(e);
        }

        if (defaults == null) {
            return cli;
        }

        CommandLine.Builder builder = new CommandLine.Builder();
        Option[] defaultOptions = defaults.getOptions();
        Option[] cliOptions = cli.getOptions();

        for (int i = 0; i < defaultOptions.length; i++) {
            if ("D".equals(defaultOptions[i].getOpt())) {
                builder.addOption(defaultOptions[i]);
            }
        }

        for (int i = 0; i < cliOptions.length; i++) {
            builder.addOption(cliOptions[i]);
        }

        for (int i = 0; i < defaultOptions.length; i++) {
            String name = defaultOptions[i].getOpt();

            if (!"D".equals(name) && !cli.hasOption(name)) {
                builder.addOption(defaultOptions[i]);
            }
        }

        boolean cliHasGoals = false;

        for (Iterator i = cli.getArgList().iterator(); i.hasNext();) {
            if (((String) i.next()).indexOf('=') < 0) {
                cliHasGoals = true;
            }
        }

        for (Iterator i = defaults.getArgList().iterator(); i.hasNext();) {
            String arg = (String) i.next();

            if (arg.indexOf('=') >= 0 || !cliHasGoals) {
                builder.addArg(arg);
            }
        }

        for (Iterator i = cli.getArgList().iterator(); i.hasNext();) {
            builder.addArg((String) i.next());
        }

        return builder.build();
    }

    /**
     * Reads a file of arguments (such as ~/.antxrc) and parses them. Arguments are separated by
     * white space; "..." or '...' keeps white space inside one; '#' outside quotes starts a comment
     * up to the end of the line. A missing file gives null.
     * 
     * @throws CommandLineParseException if the file cannot be read or parsed; the message names the
     *             file
     */
    public static CommandLine parseFileAsArguments(File file) throws CommandLineParseException {
        if (file == null || !file.isFile()) {
            return null;
        }

        try {
            return parse(readArguments(file), null);
        } catch (IOException e) {
            throw new CommandLineParseException("Unable to read " + file.getAbsolutePath(), e);
        } catch (CommandLineParseException e) {
            throw new CommandLineParseException(file.getAbsolutePath() + ": " + e.getMessage(), e);
        }
    }

    private static String[] readArguments(File file) throws IOException {
        List args = new ArrayList();
        Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");

        try {
            StringBuffer arg = null;
            char quote = 0;
            boolean comment = false;

            for (int c; (c = reader.read()) != -1;) {
                char ch = (char) c;

                if (comment) {
                    comment = ch != '\n' && ch != '\r';
                } else if (quote != 0) {
                    if (ch == quote) {
                        quote = 0;
                    } else {
                        arg.append(ch);
                    }
                } else if (ch == '"' || ch == '\'') {
                    quote = ch;

                    if (arg == null) {
                        arg = new StringBuffer();
                    }
                } else if (Character.isWhitespace(ch)) {
                    if (arg != null) {
                        args.add(arg.toString());
                        arg = null;
                    }
                } else if (ch == '#' && arg == null) {
                    comment = true;
                } else {
                    if (arg == null) {
                        arg = new StringBuffer();
                    }

                    arg.append(ch);
                }
            }

            if (arg != null) {
                args.add(arg.toString());
            }
        } finally {
            reader.close();
        }

        return (String[]) args.toArray(new String[args.size()]);
    }

    /**
     * Prints the usage line and every option with its text, in the current locale.
     */
    public static void displayHelp(PrintWriter out) {
        HelpFormatter formatter = new HelpFormatter();

        // keep the options in the order they were added
        formatter.setOptionComparator(null);

        out.println(Messages.getString(MessageKey.CLIManager.USAGE)
                + Messages.getString(MessageKey.CLIManager.ANTX_DESCRIPTION));
        out.println(Messages.getString(MessageKey.CLIManager.ANTX_OPTIONS));
        formatter.printOptions(out, HELP_WIDTH, getOptions(), 2, 4);
        out.println();
        out.flush();
    }
}
