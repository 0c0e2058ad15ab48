/*
 * Shared names for antx: the file names it looks for, Jelly tag-library namespace strings,
 * class-world realm names, status codes and keys for variables in the Jelly context. The class is
 * abstract and holds only constants, so it serves as a namespace rather than as a type to
 * instantiate.
 */
package com.alibaba.antx;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public abstract class AntxConstant {

    public static final String ANTX_RC = ".antxrc";

    /**
     * Name of the user properties file; AntxRuntime looks for it beside an existing descriptor and
     * then in the user home.
     */
    public static final String USER_PROPERTIES = "antx.properties";

    /**
     * Default descriptor name, used by AntxRuntime when findPomDescriptor is not set.
     */
    public static final String POM_DESCRIPTOR = "project.xml";

    public static final String PROJECT_SCRIPT_FILE = "project.jelly";
    public static final String PLUGIN_SCRIPT_FILE = "plugin.jelly";
    public static final String PLUGIN_CACHE_FILE = "plugin.cache";

    public static final String REPOSITORY_MODULE_FILE = "module.xml";

    public static final String ANTX_DEFAULT_PROPERTIES = "antx_default.properties";
    public static final String ANTX_DEFAULT_POM_DESCRIPTOR = "antx_default_project.xml";
    public static final String ANTX_DEFAULT_SCRIPT_FILE = "antx_default_project.jelly";

    public static final String ANTX_CONTEXT_TOOLS = "antx_context_tools.properties";

    /**
     * Holds two namespace strings, one of them empty, where each neighbouring taglib constant
     * holds one; code matching against it must test set membership rather than string equality.
     */
    public static final Set XMLNS_JEEZ_TAGLIB = new HashSet(Arrays.asList(new String[] {"" , "jelly:jeez"}));
    public static final String XMLNS_ANTX_TAGLIB = "jelly:antx";
    public static final String XMLNS_REPOSITORY_TAGLIB = "jelly:repository";
    public static final String XMLNS_DEFINE_TAGLIB = "jelly:define";



    /**
     * Realm names in the class world; AntProjectBuilder fetches the class loaders of both realms,
     * and a missing realm makes its build() fail.
     */
    public static final String CLASS_LOADER_ROOT = "root";
    public static final String CLASS_LOADER_ANTX = "root.antx";



    /**
     * Status codes: RC_OK is zero and each failure kind has its own nonzero value, so a caller can
     * tell bad arguments from initialization errors or other errors.
     */
    public static final int RC_OK = 0;
    public static final int RC_BAD_ARGS = 10;
    public static final int RC_INIT_ERROR = 20;
    public static final int RC_ERROR = 30;



    public static final String CTX_USER_CURRENT_DIR = "currentDir";
    public static final String CTX_USER_PROPERTIES_FILE = "userProperties";

    public static final String CTX_BASEDIR = "basedir";
    public static final String CTX_POM = "pom";
    public static final String CTX_SESSION = "antxSession";
    public static final String CTX_ANTX_CONTEXT = "context";
    public static final String CTX_REPOSITORY_MANAGER = "antxRepository";



    public static final String CTX_ANTX_HOME = "antx.home";
    public static final String CTX_ANTX_HOME_LOCAL = "antx.home.local";
    public static final String CTX_ANTX_PLUGIN = "antx.plugin";
    public static final String CTX_ANTX_PLUGIN_LOCAL = "antx.plugin.local";
    public static final String CTX_ANTX_PLUGIN_UNPACKED = "antx.plugin.unpacked";
    public static final String CTX_ANTX_REPOSITORY = "antx.repository";
    public static final String CTX_ANTX_REPOSITORY_LOCAL = "antx.repository.local";


    public static final String CTX_ANTX_XML_OUTPUT = "antx.output";
    public static final String CTX_EMACS_MODE = "antx.emacsMode";
    public static final String CTX_DEBUG_MODE = "antx.debugMode";

    public static final String CTX_WERKZ_PROJECT = "org.apache.commons.jelly.werkz.Project";
    public static final String CTX_ANT_PROJECT = "org.apache.commons.jelly.ant.Project";
    public static final String CTX_ANT_PROJECT_SHORT = "antProject";

    public static final String CTX_PROFILE_NAME = "antx.profile";
    public static final String CTX_PROFILE_RELEASE = "RELEASE";
    public static final String CTX_SECTION_NAME = "antx.section";



    public static final String DEFAULT_GOAL_NAME = "DEFAULT";

}
