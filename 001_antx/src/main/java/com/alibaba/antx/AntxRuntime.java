/*
 * Runs one antx build from command-line settings. A caller fills the options through the setters,
 * calls setOut and setErr, then calls prepare(). prepare() layers the given system properties over
 * the JVM's, resolves the project descriptor and user properties files, builds the root Jelly
 * context and an AntxSession tied to it, prints the banner, initializes the session and, if asked,
 * lists the goals. attainGoals() hands the goal names to the session's current project and runs
 * them, and resetSystemProperties() undoes the property overlay. displayGoals, format and
 * wrapConsoleMessage turn the session's goals into a grouped, wrapped console listing.
 */
package com.alibaba.antx;

import com.alibaba.antx.jelly.AntxJellyContext;
import com.alibaba.antx.jelly.FlushXMLOutput;
import com.alibaba.antx.msgcat.MessageKey;
import com.alibaba.antx.plugin.Goal;
import com.alibaba.antx.util.FileUtil;
import com.alibaba.antx.util.Profiler;
import com.alibaba.antx.util.i18n.LocaleInfo;
import com.werken.classworlds.ClassWorld;

import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.jelly.XMLOutput;

public class AntxRuntime {

    static {
        // Runs once, when the class is loaded, so it precedes every constructor call.
        AntxUtil.initializeStart();
    }

    /**
     * Total line width that displayGoals passes to wrapConsoleMessage; descriptions wrap at this
     * many columns including the indent.
     */
    private static final int CONSOLE_WIDTH = 80;

    /** command line arguments */

    private boolean noBanner;

    /**
     * When set, prepare() prints the goal list as its last step.
     */
    private boolean displayGoals;

    /** system properties */

    private Properties systemPropsBackup;

    /**
     * Filled only through setSystemProperty and applied in initializeSystemProperties, where these
     * values override the JVM's on duplicate names. While it stays empty, resetSystemProperties
     * does nothing.
     */
    private Properties paramProps = new Properties();

    /** user files */

    private String findPomDescriptor;

    /**
     * User properties path from the command line; a relative path is resolved against the user
     * current directory, not against the descriptor's directory.
     */
    private String userProperties;

    /** antx options */

    private boolean debugMode;

    private boolean emacsMode;

    private String profile;

    private String section;

    /**
     * Copied into the session in initializeAntxSession.
     */
    private boolean preloadRepository;

    /** antx goals */

    private List goalNames;

    /**
     * Chooses between a full stack trace and the localized message in printException.
     */
    private boolean printErrorStacktraces;

    /** output writers */

    private PrintWriter out;

    private PrintWriter err;

    /** context */

    private AntxJellyContext rootContext;

    /**
     * Set on every path of initializeUserFiles, so after prepare() it is non-null even when the
     * file does not exist.
     */
    private File userPropertiesFile;

    /**
     * Never null after initializeUserFiles, but it may name a file that does not exist.
     */
    private File descriptorFile;

    /**
     * Null until prepare() reaches initializeAntxSession, so every method that calls
     * getAntxSession needs prepare() to have run first.
     */
    private AntxSession antxSession;

    /**
     * Constructor
     * 
     * @param classWorld
     */
    public AntxRuntime(final ClassWorld classWorld) {
        // The class world is stored through AntxUtil rather than in this instance, so every
        // AntxRuntime shares it, and AntProjectBuilder later reads realms from it.
        AntxUtil.setClassWorld(classWorld);
    }

    /** **************************** command line arguments **************************** */

    public void setNoBanner(final boolean noBanner) {
        this.noBanner = noBanner;
    }

    public void setDisplayGoals(final boolean displayGoals) {
        this.displayGoals = displayGoals;
    }

    public void setSystemProperty(final String name, final String value) {
        // Only recorded here; the JVM properties are not touched until prepare().
        paramProps.setProperty(name, value);
    }

    public void setFindPomDescriptor(final String findPomDescriptor) {
        this.findPomDescriptor = findPomDescriptor;
    }

    public void setUserProperties(final String userProperties) {
        this.userProperties = userProperties;
    }

    public void setDebugMode(final boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void setEmacsMode(final boolean emacsMode) {
        this.emacsMode = emacsMode;
    }

    public void setProfile(final String profile) {
        this.profile = profile;
    }

    public void setSection(final String section) {
        this.section = section;
    }

    public void setPreloadRepository(final boolean preloadRepository) {
        this.preloadRepository = preloadRepository;
    }

    public List getGoalNames() {
        // An unset list reads as the shared empty list, so attainGoals never passes null to the
        // project.
        if (null == goalNames) {
            return Collections.EMPTY_LIST;
        }
        return goalNames;
    }

    public void setGoalNames(final List goalNames) {
        this.goalNames = goalNames;
    }

    public void setPrintErrorStacktraces(final boolean printErrorStacktraces) {
        this.printErrorStacktraces = printErrorStacktraces;
    }

    public PrintWriter getOut() {
        return out;
    }

    public void setOut(final OutputStream ostream) {
        try {
            // Auto-flush is on and the charset comes from the default LocaleInfo; an unsupported
            // charset surfaces as the unchecked AntxRuntimeException.
            out = new PrintWriter(new OutputStreamWriter(ostream, LocaleInfo.getDefault()
                    .getCharset()), true);
        } catch (UnsupportedEncodingException e) {
            throw new AntxRuntimeException(e);
        }
    }

    public PrintWriter getErr() {
        return err;
    }

    public void setErr(final OutputStream ostream) {
        try {
            // Same charset and auto-flush as the output writer; printException writes here.
            err = new PrintWriter(new OutputStreamWriter(ostream, LocaleInfo.getDefault()
                    .getCharset()), true);
        } catch (UnsupportedEncodingException e) {
            throw new AntxRuntimeException(e);
        }
    }

    public File getUserPropertiesFile() {
        return userPropertiesFile;
    }

    public File getDescriptorFile() {
        return descriptorFile;
    }

    /***************************************************************************
     * runtime context
     **************************************************************************/

    public AntxJellyContext getRootContext() {
        return rootContext;
    }

    public AntxSession getAntxSession() {
        return antxSession;
    }

    /***************************************************************************
     * antx prepare
     **************************************************************************/

    /**
     * @throws AntxException
     */
    public void prepare() throws AntxException {
        // Any exception from the four initialization steps is wrapped in
        // AntxInitializationException; the finally keeps each Profiler.enter paired with a release
        // even on failure.
        try {
            Profiler.enter("Initializing antx");
            initialize();
        } catch (final Exception e) {
            throw new AntxInitializationException(e);
        } finally {
            Profiler.release();
        }

        // The banner runs after initialize() because it prints descriptorFile and
        // userPropertiesFile, which are resolved there.
        if (!noBanner) {
            printAntxBanner();
        }

        try {
            Profiler.enter("Initializing antx session");
            // The session is initialized only after initialize() has created it and linked it to
            // the root context.
            getAntxSession().initialize();
        } catch (final Exception e) {
            throw new AntxInitializationException(e);
        } finally {
            Profiler.release();
        }

        // display goals if requested
        if (displayGoals) {
            // Listing comes after session initialization because it reads the session's goals.
            displayGoals();
            return;
        }
    }

    public void resetSystemProperties() throws AntxException {
        // An empty paramProps means initializeSystemProperties installed only a copy of the
        // original values, so the properties and the contexts are left alone.
        if (false == paramProps.isEmpty()) {
            // Puts back the original properties object saved before the overlay; it still holds
            // jdk.home, which was set before the save. prepare() must have run first, since both
            // the backup and the session come from it.
            System.setProperties(systemPropsBackup);
            // Clears every variable of the root context's parent, then lets AntxUtil reload the
            // root context.
            getAntxSession().getRootContext().getParent().setVariables(new Hashtable());

            AntxUtil.reloadRootContext(getAntxSession().getRootContext());
        }
    }

    /**
     * @throws AntxException
     */
    public void attainGoals() throws AntxException {
        try {
            Profiler.enter("Attaining goals");
            // The goal names go to the session's current project before the goals are attained, so
            // an unset list reaches the project as an empty list.
            getAntxSession().getCurrentProject().setGoalNames(getGoalNames());
            getAntxSession().attainGoals();
        } finally {
            // Runs in finally, so the elapsed time is printed even when a goal fails; the entry
            // released here is the one entered above.
            Profiler.Entry entry = Profiler.release();
            getOut().println(AntxUtil.printDuration(MessageKey.ATTAIN_GOAL_TIME, entry.getDuration()));
            getOut().println();
        }
    }

    public void printException(final Throwable exception) {
        // With stack traces off, only getLocalizedMessage is printed, which may be null and then
        // shows as the text null.
        if (printErrorStacktraces) {
            exception.printStackTrace(getErr());
        } else {
            getErr().println(exception.getLocalizedMessage());
        }
    }

    private void initialize() throws AntxException {
        // The steps run in a fixed order: system properties first, user files next because
        // createRootContext reads userPropertiesFile, then the root context because the session is
        // handed that context.
        try {
            Profiler.enter("Initializing system properties");
            initializeSystemProperties();
        } finally {
            Profiler.release();
        }

        try {
            Profiler.enter("Initializing user files");
            initializeUserFiles();
        } finally {
            Profiler.release();
        }

        try {
            Profiler.enter("Initializing root context");
            initializeRootContext();
        } finally {
            Profiler.release();
        }

        try {
            Profiler.enter("Populating antx session");
            initializeAntxSession();
        } finally {
            Profiler.release();
        }
    }

    private void initializeSystemProperties() {
        String jdkHome = System.getProperty("java.home");

        // fix up jdkHome
        File javaHome = new File(jdkHome);
        // Worked case: java.home /opt/jdk/jre with /opt/jdk/lib/tools.jar present gives jdk.home
        // /opt/jdk; without tools.jar, or when the directory is not named jre, jdk.home equals
        // java.home.
        if (javaHome.getName().equals("jre")) {
            File toolJar = new File(javaHome.getParentFile(), "lib/tools.jar");
            if (toolJar.exists()) {
                jdkHome = javaHome.getParentFile().getAbsolutePath();
            }
        }

        System.setProperty("jdk.home", jdkHome);

        // The backup is the live properties object, taken after jdk.home was set; the installed
        // copy lays paramProps on top, so a name given on the command line wins over the JVM's
        // value.
        systemPropsBackup = System.getProperties();
        Properties props = new Properties();
        props.putAll(systemPropsBackup);
        props.putAll(paramProps);
        System.setProperties(props);
    }

    private void initializeUserFiles() {

        File file;

        // Descriptor lookup: the given name or project.xml is used as is if absolute, otherwise
        // searched by FileUtil.find, and placed in the user current directory if nothing was
        // found.
        String filename = AntxConstant.POM_DESCRIPTOR;

        // find pom descriptor
        if (null != findPomDescriptor) {
            filename = findPomDescriptor;
        }

        // current user defined
        file = new File(filename);
        if (file.isAbsolute()) {
            descriptorFile = file;
        } else {
            descriptorFile = FileUtil.find(filename);
        }

        // ${user.current.dir}/project.xml
        if (null == descriptorFile) {
            // This fallback makes descriptorFile non-null even when no descriptor exists; later
            // code checks exists() before using its path.
            descriptorFile = new File(FileUtil.getUserCurrentDir(), filename);
        }

        // user properties
        if (null != userProperties) {
            // user defined
            filename = userProperties;
            file = new File(filename);
            // An explicit properties path is not checked for existence here.
            if (file.isAbsolute()) {
                userPropertiesFile = file;
            } else {
                userPropertiesFile = new File(FileUtil.getUserCurrentDir(), filename);
            }
        } else {

            // ${basedir}/antx.properties
            if (descriptorFile.exists() && descriptorFile.isFile()) {
                // Worked case: descriptor /w/p/project.xml yields /w/p/antx.properties; if that
                // file is missing, or the descriptor itself is absent, the next step picks
                // antx.properties in the user home.
                userPropertiesFile = new File(descriptorFile.getParentFile(),
                        AntxConstant.USER_PROPERTIES);
            }

            // ${user.home}/antx.properties
            if (null == userPropertiesFile || !userPropertiesFile.exists() || !userPropertiesFile.isFile()) {
                userPropertiesFile = new File(FileUtil.getUserHome(), AntxConstant.USER_PROPERTIES);
            }
        }

    }

    private void initializeRootContext() throws AntxException {

        // XML output
        // Needs setOut() before prepare(), because the XML output writes through getOut().
        XMLOutput output = new FlushXMLOutput(XMLOutput.createXMLOutput(getOut(), false));

        // context
        rootContext = AntxUtil.createRootContext(getUserPropertiesFile());
        rootContext.setXMLOutput(output);
        rootContext.setDebugMode(debugMode);
        rootContext.setEmacsMode(emacsMode);
        rootContext.setUserCurrentDir(FileUtil.getUserCurrentDir().getAbsolutePath());

        // antx command line arguments
        if (null != profile || null != section) {
            // When only one of profile or section is given, the other is still set, to null.
            getRootContext().setProfileName(profile);
            getRootContext().setSectionName(section);
        }
    }

    private void initializeAntxSession() {

        // Session and root context reference each other: the session gets the context, the
        // descriptor and the preload flag, and the context gets the session back.
        antxSession = new AntxSession();
        antxSession.setRootContext(getRootContext());
        antxSession.setRootDescriptorFile(getDescriptorFile());
        antxSession.setPreloadRepository(preloadRepository);

        getRootContext().setAntxSession(antxSession);
    }

    private void printAntxBanner() {
        getOut().println("+---------------------------------------------+");
        getOut().println("|     A n t X   B u i l d   S y s t e m       |");
        getOut().println("|---------------------------------------------|");
        getOut().println("|            CORE-TEAM EXAMPLE                |");
        getOut().println("|                                             |");
        getOut().println("|    Copyright 1999-2003 Example Corp.        |");
        getOut().println("+---------------------------------------------+");
        getOut().println();

        // The descriptor line is printed only for an existing file, while the properties line is
        // always printed, because userPropertiesFile is non-null but may name a missing file.
        if (descriptorFile.exists() && descriptorFile.isFile()) {
            getOut().println("Project descriptor file: "
                    + FileUtil.getCanonicalFile(descriptorFile.getAbsolutePath()));
        }
        getOut().println("User-defined properties: "
                + FileUtil.getCanonicalFile(userPropertiesFile.getAbsolutePath()));
        getOut().println();
    }

    /**
     * Method that prints the available plugins/goals found.
     */
    protected void displayGoals() {
        // Print a blank line as a separator before the plugin/goal list.
        getOut().println();

        // Construct the Available Plugin/Goal String for display.
        String displayString = "Available [Plugins] / Goals";
        getOut().println(displayString);
        // Underlines the heading with one backtick per character, by padding an empty string to
        // the heading's length.
        getOut().println(format("", displayString.length(), '`'));

        // Sorting a copy by full goal name keeps goals of the same plugin (the text before the
        // first colon) adjacent, which the grouping below depends on.
        List goals = new ArrayList(getAntxSession().getGoals());
        Comparator comparator = new Comparator() {
            public int compare(final Object o1, final Object o2) {
                Goal g1 = (Goal) o1;
                Goal g2 = (Goal) o2;
                return g1.getName().compareTo(g2.getName());
            }
        };
        Collections.sort(goals, comparator);

        int wrapIndent = 30;
        String msgPrefix = "";
        boolean hasDesc = false;
        boolean firstLine = true;
        // Plugin of the previous goal; the empty start value makes the first goal always open a
        // group.
        String lastPluginName = "";

        for (Iterator i = goals.iterator(); i.hasNext();) {
            Goal goal = (Goal) i.next();
            String goalName = goal.getName();
            String goalDescription = goal.getDescription();
            StringTokenizer st = new StringTokenizer(goalName, ":");
            // For a name such as java:compile, pluginName is java and the next token is compile; a
            // name with no colon is a plugin-level goal. A name that is empty or made only of
            // colons makes nextToken throw NoSuchElementException.
            String pluginName = st.nextToken();

            // new
            boolean newPlugin = !pluginName.equals(lastPluginName);

            if (goalDescription == null) {
                hasDesc = false; // no description
            } else {
                goalDescription = goalDescription.trim();
                // if zero zero length description treat as if NO DESCRIPTION was provided.
                hasDesc = goalDescription.length() != 0;
            }

            if (newPlugin) {
                lastPluginName = pluginName;

                // reached new plugin now print plugin and goal at same time
                if (st.hasMoreTokens()) { // goal present
                    wrapIndent = 30;

                    // StringTokenizer never yields an empty token, so this blank check only
                    // catches a token of spaces, as in the name "java: ".
                    msgPrefix = "  " + st.nextToken() + " ";
                    if (msgPrefix.trim().length() == 0) {
                        msgPrefix = "  ( NO GOAL NAME ) ";
                    }
                    // Worked case: "  compile " is 10 characters, so 20 dots bring it to 30, and
                    // the added space makes 31, matching the wrap indent after the increment.
                    msgPrefix = format(msgPrefix, wrapIndent, '.') + " ";
                    // Increase the indent by one more for wrapped lines
                    wrapIndent += 1;

                    // adjust the plugin prefix;
                    msgPrefix = pluginName + "] ( NO DEFAULT GOAL )\n" + msgPrefix;
                } else {
                    // No Goal present
                    msgPrefix = pluginName + "]";
                    if (hasDesc) {
                        msgPrefix = msgPrefix + " : ";
                        // The indent is the prefix length before the leading bracket is added, so
                        // for java it is 8 ("java] : ") while the printed prefix "[java] : " is 9
                        // wide.
                        wrapIndent = msgPrefix.length();
                    }
                }
                // adjust msgPrefix if firstLine
                if (firstLine) {
                    msgPrefix = "[" + msgPrefix;
                    firstLine = false;
                } else {
                    // A leading newline puts a blank line between plugin groups; only the first
                    // group starts without one.
                    msgPrefix = "\n[" + msgPrefix;
                }

                // Display goal with description even if no plugin was specified
                if (hasDesc) {
                    getOut().println(
                            msgPrefix + wrapConsoleMessage(goalDescription, wrapIndent, CONSOLE_WIDTH));
                } else { // plugin and goal has no description
                    getOut().println(msgPrefix + " ( NO DESCRIPTION ) ");
                }

            } else { // not new plugin
                // reset msgPrefix and wrapIndent
                wrapIndent = 30;
                if (st.hasMoreTokens()) {
                    // Only the second colon-separated part is shown, so a:b:c is listed as b.
                    msgPrefix = "  " + st.nextToken() + " ";
                    if (msgPrefix.trim().length() == 0) {
                        msgPrefix = "  ( NO GOAL ) ";
                    }
                } else {
                    msgPrefix = "  ( NO GOAL ) ";
                }
                msgPrefix = format(msgPrefix, wrapIndent, '.') + " ";
                // increase the indent by one for wrapped lines
                wrapIndent += 1;
                // print without plugin display
                if (hasDesc) {
                    getOut().println(msgPrefix + wrapConsoleMessage(goalDescription, wrapIndent, CONSOLE_WIDTH));
                } else {
                    getOut().println(msgPrefix + " ( NO DESCRIPTION ) ");
                }
            }
        }
    }

    /**
     * Method that takes a given <code>String</code> and pads it up to <code>width</code> using the
     * character passed in.
     */
    protected String format(final String orig, final int width, final char pad) {
        // Pads on the right and never truncates: format("ab", 5, '.') gives ab..., and a string
        // already at or over the width comes back unchanged.
        if (orig.length() >= width) {
            return orig;
        }
        StringBuffer buf = new StringBuffer(orig);
        int diff = width - orig.length();
        for (int i = 0; i < diff; i++) {
            buf.append(pad);
        }
        return buf.toString();
    }

    /**
     * Wraps the message at word boundaries to fit the console line width, indenting continuation
     * lines by <code>wrapIndent</code> spaces.
     */
    protected String wrapConsoleMessage(final String msg, final int wrapIndent, final int lineWidth) {
        // Room for text per line: with lineWidth 80 and wrapIndent 31 this is 49, and a message of
        // at most 49 characters is returned untouched.
        int offset = lineWidth - wrapIndent;

        if (msg.length() <= offset) {
            return msg;
        }

        // Word boundaries for the default locale decide where lines may break.
        BreakIterator bIter = BreakIterator.getWordInstance();

        StringBuffer buf = new StringBuffer();
        String theMsg = msg;
        String newLine = "\n";
        String pad = " ";
        int currentPos = 0;
        bIter.setText(theMsg);

        // Each pass either drops one leading whitespace character, or cuts at the last word
        // boundary before offset (at offset within a longer word) and appends that part, a newline
        // and the indent, then restarts on the rest.
        while (offset < bIter.getText().getEndIndex()) {

            if (Character.isWhitespace(bIter.getText().first())) {
                // Trim off whitespace
                theMsg = theMsg.substring(1);
                bIter.setText(theMsg);
            } else {
                // Go back to the beginning of the word
                currentPos = bIter.preceding(offset);
                // A word longer than the room left is cut at the line width.
                if (currentPos <= 0) {
                    currentPos = offset;
                }

                // Append all the way up to that char
                buf.append(theMsg.substring(0, currentPos));

                // Append the new line char
                buf.append(newLine);

                // Append the indent
                for (int i = 0; i != wrapIndent && i < lineWidth; i++) {
                    // The i < lineWidth bound caps the indent at lineWidth spaces.
                    buf.append(pad);
                }

                // Chomp that portion off the message and continue
                theMsg = theMsg.substring(currentPos);
                // The iterator is reset on the shortened text, so preceding(offset) again measures
                // from the start of the new line.
                bIter.setText(theMsg);
            }
        }

        // Strips whitespace left at the start of the final piece; descriptions from displayGoals
        // are already trimmed, so a non-space character remains.
        while (Character.isWhitespace(theMsg.charAt(0))) {
            theMsg = theMsg.substring(1);
        }

        buf.append(theMsg);

        return buf.toString();
    }

}
