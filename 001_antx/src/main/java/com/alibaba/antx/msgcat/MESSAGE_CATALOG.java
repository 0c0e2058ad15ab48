/*
 * Holds the default message patterns that Messages looks up by the MessageKey constants. It is a
 * ListResourceBundle whose getContents returns one static table of key/pattern pairs. When
 * Messages is given arguments, it formats the patterns with java.text.MessageFormat; a lookup
 * without arguments returns the pattern as written.
 */
package com.alibaba.antx.msgcat;

import java.util.ListResourceBundle;

/**
 * 默认的US-ASCII英文消息编录。
 */

public class MESSAGE_CATALOG extends ListResourceBundle {

    /**
     * The same static array is returned on every call.
     */
    protected Object[][] getContents() {
        return contents;
    }

    /**
     * In the two timing patterns, arguments 0, 1 and 2 are minutes, seconds and milliseconds. Each
     * of the first two uses a choice that prints nothing below 0.1 and prints the number with its
     * unit otherwise. Example: (1, 0, 250) gives "Total time: " + " 1 minutes" + "" + " 250
     * milliseconds". The trailing comma after the last row is allowed by Java array initializers
     * and adds no row.
     */
    static final Object[][] contents = {
            // LOCALIZE THIS
            { MessageKey.TOTAL_TIME,
                    "Total time: {0,choice,0#|.1# {0,number,integer} minutes}{1,choice,0#|.1# {1,number,integer} seconds} {2,number,integer} milliseconds" },
            { MessageKey.ATTAIN_GOAL_TIME,
                    "Attaining Goals Take: {0,choice,0#|.1# {0,number,integer} minutes}{1,choice,0#|.1# {1,number,integer} seconds} {2,number,integer} milliseconds" },

            // CLIManager
            { MessageKey.CLIManager.USAGE, "Usage: " },
            { MessageKey.CLIManager.ANTX_DESCRIPTION, "antx [options] [goal [goal2 [goal3] ...]]\n" },
            { MessageKey.CLIManager.ANTX_OPTIONS, "Options: " },
            { MessageKey.CLIManager.IGNORE_ANTX_RC, "Do not use the ~/.antxrc file" },
            { MessageKey.CLIManager.SET_LOCALE, "Set locale to localize the AntX, e.g. china, us, zh_CN:utf8" },
            { MessageKey.CLIManager.DISPLAY_HELP, "Display help information" },
            { MessageKey.CLIManager.FIND_POM_DESCRIPTOR,
                    "Set project file and effective working directory by finding the project file" },
            { MessageKey.CLIManager.SET_SYSTEM_PROPERTY, "Define a system property" },
            { MessageKey.CLIManager.SET_USER_PROPERTIES, "Set user-defined properties file" },
            { MessageKey.CLIManager.NO_BANNER, "Suppress logo banner" },
            { MessageKey.CLIManager.DISPLAY_GOALS, "Display available goals" },
            { MessageKey.CLIManager.PRODUCE_EXCEPTION_STACKTRACES, "Produce exception stack traces" },
            { MessageKey.CLIManager.SET_EMACS_MODE, "Produce logging information without adornments" },
            { MessageKey.CLIManager.SET_DEBUG_MODE, "Produce execution debug output" },
            { MessageKey.CLIManager.SET_PROFILE, "Set initial profile name" },
            { MessageKey.CLIManager.SET_SECTION, "Set initial section name" },
            { MessageKey.CLIManager.PRELOAD_REPOSITORY, "Preload repositories" },
            { MessageKey.CLIManager.PROFILER_DUMP, "Dump the profiler tree" },
            { MessageKey.CLIManager.CONSOLE_MODE, "Console mode" }, };
}
