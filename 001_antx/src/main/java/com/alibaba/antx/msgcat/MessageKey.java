/*
 * Names the keys under which both message catalogs store their patterns. Messages.getString takes
 * these strings and looks them up in the loaded bundle.
 */
package com.alibaba.antx.msgcat;

/**
 * 消息目录键值。
 */

public interface MessageKey {

    /**
     * Fields of an interface are implicitly public, static and final, so the constants below that
     * lack modifiers are as visible as those that have them.
     */
    public static final String TOTAL_TIME = "TOTAL_TIME";

    public static final String ATTAIN_GOAL_TIME = "ATTAIN_GOAL_TIME";

    // 接口内部常量类
    // ----------------------------------------------------------------
    public interface CLIManager {

        /**
         * The nested interface groups the command-line texts. Catalog rows refer to these
         * constants, so changing a value here changes the key in both catalogs at once. A key with
         * no row makes Messages return it wrapped in '!'.
         */
        static final String USAGE = "CLIManager.USAGE";

        public static final String ANTX_DESCRIPTION = "CLIManager.ANTX_DESCRIPTION";

        static final String ANTX_OPTIONS = "CLIManager.ANTX_OPTIONS";

        static final String IGNORE_ANTX_RC = "CLIManager.IGNORE_ANTX_RC";

        static final String SET_LOCALE = "CLIManager.SET_LOCALE";

        static final String DISPLAY_HELP = "CLIManager.DISPLAY_HELP";

        static final String FIND_POM_DESCRIPTOR = "CLIManager.FIND_POM_DESCRIPTOR";

        static final String SET_SYSTEM_PROPERTY = "CLIManager.SET_SYSTEM_PROPERTY";

        static final String SET_USER_PROPERTIES = "CLIManager.SET_USER_PROPERTIES";

        static final String NO_BANNER = "CLIManager.NO_BANNER";

        public static final String DISPLAY_GOALS = "CLIManager.DISPLAY_GOALS";

        public static final String PRODUCE_EXCEPTION_STACKTRACES = "CLIManager.PRODUCE_EXCEPTION_STACKTRACES";

        static final String SET_EMACS_MODE = "CLIManager.SET_EMACS_MODE";

        static final String SET_DEBUG_MODE = "CLIManager.SE_DEBUG_MODE";

        static final String SET_PROFILE = "CLIManager.SET_PROFILE";

        static final String SET_SECTION = "CLIManager.SET_SECTION";

        static final String PRELOAD_REPOSITORY = "CLIManager.PRELOAD_REPOSITORY";

        static final String PROFILER_DUMP = "CLIManager.PROFILER_DUMP";

        static final String CONSOLE_MODE = "CLIManager.CONSOLE_MODE";
    }

}
