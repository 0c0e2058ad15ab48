/*
 * Static helpers used at startup and while loading projects. initializeStart requires antx.home,
 * defaults antx.home.local, creates the log directory and configures log4j. createProject reads an
 * XML descriptor, or builds an empty one when the file is missing, gives the project a child Jelly
 * context, and resolves its parent through the session before merging and initializing it.
 * createRootContext builds a two-level context: the child holds the user-properties file and tool
 * objects, and the parent holds the merged system, user and default properties, which
 * reloadRootContext can refill later. A single ClassWorld can be set once for the whole JVM.
 */
package com.alibaba.antx;

import com.alibaba.antx.jelly.AntxExpressionFactory;
import com.alibaba.antx.jelly.AntxJellyContext;
import com.alibaba.antx.msgcat.Messages;
import com.alibaba.antx.pom.project.Project;
import com.alibaba.antx.util.FileUtil;
import com.alibaba.antx.util.Profiler;
import com.alibaba.antx.util.StringUtil;
import com.alibaba.antx.util.collection.ExtendedProperties;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.configuration.DefaultConfiguration;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import com.werken.classworlds.ClassWorld;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.jelly.expression.CompositeExpression;
import org.apache.commons.jelly.expression.Expression;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PropertyConfigurator;
import org.xml.sax.SAXException;

public class AntxUtil {
    
    private static final Log log = LogFactory.getLog(AntxUtil.class);
    
    /**
     * Shared across the JVM and assignable only once through setClassWorld.
     */
    private static ClassWorld classWorld;
    
    /**
     * Without antx.home the process cannot start. antx.home.local defaults to ".antx" under the
     * user home and is written back into the system properties so later readers see the same
     * value.
     */
    public static void initializeStart() {
        // setup logging
        String antxHome = System.getProperty("antx.home");
        if (antxHome == null)
            throw new AntxRuntimeException("You should specify -Dantx.home=ANTX_HOME");
        String antxHomeLocal = System.getProperty("antx.home.local");
        if (antxHomeLocal == null) {
            antxHomeLocal = new File(FileUtil.getUserHome(), ".antx").getAbsolutePath();
            System.setProperty("antx.home.local", antxHomeLocal);
        }
        File logdir = new File(antxHomeLocal, "logs");
        // The logs directory is created before log4j is configured. The configuration file under
        // antx.home is optional.
        logdir.mkdirs();
        File logConfig = new File(antxHome, "bin/log4j.properties");
        if (logConfig.exists())
            PropertyConfigurator.configure(logConfig.getAbsolutePath());
    }
    
    /**
     * A second call throws even when it passes the same instance.
     */
    public static void setClassWorld(ClassWorld classWorld) {
        if (AntxUtil.classWorld != null)
            throw new IllegalStateException("Class world already set");
        AntxUtil.classWorld = classWorld;
    }
    
    public static ClassWorld getClassWorld() {
        return classWorld;
    }
    
    /**
     * Duration is in milliseconds. For example, 125430 gives ms=430, secs=(125430/1000)%60=5 and
     * min=125/60=2. The message receives the arguments in the order minutes, seconds,
     * milliseconds.
     */
    public static String printDuration(String messageKey, long duration) {
        long ms = duration % 1000;
        long secs = (duration / 1000) % 60;
        long min = (duration / 1000) / 60;
        return Messages.getString(messageKey, new Long(min), new Long(secs), new Long(ms));
    }
    
    /**
     * The default project uses the root context itself rather than a child context, and it becomes
     * the project of the root context.
     */
    public static Project createDefaultProject(
            URL descriptorURL, AntxSession antxSession) throws AntxException {
        // create project
        log.info("Reading default descriptor file " + descriptorURL.toExternalForm());
        Project defaultProject = new Project();
        Configuration config = null;
        try {
            config = new DefaultConfigurationBuilder().build(descriptorURL.toExternalForm());
        }
        catch (ConfigurationException e) {
            throw new AntxException(e);
        }
        catch (SAXException e) {
            throw new AntxException(e);
        }
        catch (IOException e) {
            throw new AntxException(e);
        }
        defaultProject.setContext(antxSession.getRootContext());
        antxSession.getRootContext().setProject(defaultProject);
        defaultProject.configure(config);
        return defaultProject;
    }
    
    public static Project createProject(
            File descriptorFile, AntxSession antxSession, boolean isPlugin) throws AntxException {
        try { 
            // A missing descriptor is not an error. It produces an empty project whose
            // configuration is a bare "project" element with the file's URL as its id.
            boolean isEmptyProject = !descriptorFile.exists();
            Profiler.enter("Creating project: " + descriptorFile.getAbsolutePath());
            // create descriptor configuration
            log.info("Reading descriptor file " + descriptorFile.getAbsolutePath());
            Project project = new Project(isEmptyProject, isPlugin);
            Configuration config = null;
            if (isEmptyProject) {
                // create a null configuration due to missing descriptor
                DefaultConfiguration descriptorConfig = 
                    new DefaultConfiguration("project");
                try {
                    descriptorConfig.setAttribute("id", descriptorFile.toURI().toURL().toString());
                }
                catch (MalformedURLException e) {
                    // never happens
                    throw new AntxException(e);
                }
                config = descriptorConfig;
            }
            else {
                try {
                    config = new DefaultConfigurationBuilder().buildFromFile(descriptorFile);
                }
                catch (ConfigurationException e) {
                    throw new AntxException(e);
                }
                catch (SAXException e) {
                    throw new AntxException(e);
                }
                catch (IOException e) {
                    throw new AntxException(e);
                }
            }
            // configure project to get <extends>
            project.setDescriptorFile(descriptorFile);
            // Each project gets a child of the root context, with basedir set to the absolute path
            // of the descriptor's directory.
            AntxJellyContext context = createContext(antxSession.getRootContext(), descriptorFile.getParentFile());
            project.setContext(context);
            context.setProject(project);
            // configure must run before getExtends, because the extends value comes from the
            // descriptor configuration.
            project.configure(config);
            // get project of parent-descriptor file
            String parent = project.getExtends();
            Project parentProject = null;
            // With no extends value, the built-in default project is the parent.
            if (StringUtil.isEmpty(parent))
                parentProject = antxSession.getDefaultProject();
            else {
                // The extends value is resolved from the descriptor's directory. Loading the
                // parent goes back through the session so it is cached and checked for cycles. A
                // parent whose file is missing loads as an empty project and is rejected.
                File parentFile = FileUtil.find(descriptorFile.getParentFile(), parent);
                if (parentFile == null)
                    throw new AntxException("Parent project " + parent + " does not exist");
                parentProject = antxSession.getProject(parentFile, true);
                if (parentProject.isEmptyProject())
                    throw new AntxException(
                        "Parent project " + parent + " does not exist");
            }
            // The parent must be set and merged in before initialize runs, so initialization sees
            // the inherited settings.
            project.setParentProject(parentProject);
            project.merge(parentProject);
            project.initialize();
            return project;
        }
        finally {
            Profiler.release();
        }
    }

    /**
     * The returned context is the child. Its parent, the outer context, is filled with properties
     * by reloadRootContext, while the child keeps the user-properties file and the tool instances.
     */
    public static AntxJellyContext createRootContext(File userPropertiesFile) throws AntxException {
        // we need an undefined variable for 'parent' variable
        AntxJellyContext context = new AntxJellyContext();
        context = (AntxJellyContext)context.newJellyContext();
        context.setVariable(AntxConstant.CTX_USER_PROPERTIES_FILE, userPropertiesFile);
        populateContextTools(context);
        reloadRootContext(context);
        return context;
    }
    
    /**
     * Expects the child context built by createRootContext: it reads the file variable from that
     * child and then works on the child's parent. mergeMaps keeps the first value seen, so system
     * properties override the user file, which overrides the defaults. For example, a key found in
     * both the user file and the defaults takes the user file's value.
     */
    public static void reloadRootContext(AntxJellyContext context) throws AntxException {
        File userPropertiesFile = (File)context.getVariable(AntxConstant.CTX_USER_PROPERTIES_FILE);
        context = (AntxJellyContext)context.getParent();
        Map properties;
        try {
            Properties systemProperties = System.getProperties();
            Properties userProperties = null;
            // A missing user file is skipped, and its null map is ignored by mergeMaps.
            if (userPropertiesFile.exists())
                userProperties = loadProperties(userPropertiesFile);
            Properties antxProperties = loadProperties(
                AntxUtil.class.getClassLoader().
                getResourceAsStream(AntxConstant.ANTX_DEFAULT_PROPERTIES));
            properties = mergeMaps(new Map[] {systemProperties, userProperties, antxProperties});
        }
        catch (IOException e) {
            throw new AntxException(e);
        }
        // The parent's variables are cleared first, so properties removed since the last load do
        // not linger.
        context.getVariables().clear();
        integrateMapInContext(properties, context);
    }
    
    public static AntxJellyContext createContext(
            AntxJellyContext parent, File descriptorDirectory) throws AntxException {
        AntxJellyContext context = new AntxJellyContext(parent);
        context.setInherit(true);
        context.setVariable(AntxConstant.CTX_BASEDIR, descriptorDirectory.getAbsolutePath());
        return context;
    }
    
    /**
     * Keys and values are cast to String. A key that getVariable already returns a value for is
     * left unchanged. Each value is parsed as a Jelly composite expression using the Antx factory,
     * and a null parse result falls back to the literal string. Any parse failure aborts the whole
     * load.
     */
    private static void integrateMapInContext(Map properties, AntxJellyContext context) throws AntxException {
        for (Iterator i=properties.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry entry = (Map.Entry)i.next();
            String key = (String)entry.getKey();
            Object value = null;
            // ignore if exists
            if (context.getVariable(key) == null) {
                // value might be an expression
                String literalValue = (String)entry.getValue();
                try {
                    Expression expr = CompositeExpression.parse(
                        literalValue, AntxExpressionFactory.getInstance());
                    value = expr != null ? expr : literalValue;
                    context.setVariable(key, value);
                }
                catch (Exception e) {
                    throw new AntxException(e);
                }
            }
        }       
    }
    
    /**
     * Earlier maps win. For example, [{a=1}, {a=2, b=3}] gives {a=1, b=3}. A null array or a null
     * element is skipped.
     */
    private static Map mergeMaps(Map[] maps) {
        Map merged = new HashMap();
        if (maps != null)
            for (int i=0; i<maps.length; i++) {
                Map map = maps[i];
                if (map != null)
                    for (Iterator j=map.entrySet().iterator(); j.hasNext(); ) {
                        Map.Entry entry = (Map.Entry)j.next();
                        if (!merged.containsKey(entry.getKey()))
                            merged.put(entry.getKey(), entry.getValue());
                    }
            }
        return merged;
    }
    
    /**
     * Both overloads close the stream. Closing a FileInputStream a second time has no effect.
     */
    private static Properties loadProperties(File file) 
            throws FileNotFoundException, IOException {
        InputStream istream = null;
        try {
            istream = new FileInputStream(file);
            return loadProperties(istream);
        }
        finally {
            if (istream != null)
                istream.close();
        }
    }
        
    private static Properties loadProperties(InputStream istream) throws IOException {
        // we use ExtendedProperties instead of java.util.Properties
        Properties properties = new ExtendedProperties();
        // The stream is closed even when load throws.
        try {
            properties.load(istream);
        }
        finally {
            if (istream != null)
                istream.close();
        }
        return properties;
    }
    
    /**
     * Each entry in the tools resource maps a context variable name to a class name. The class is
     * loaded and initialized with this class's loader, created through its no-argument
     * constructor, and stored under that name. Any failure stops the whole setup with an
     * AntxException.
     */
    private static void populateContextTools(AntxJellyContext context) throws AntxException {
        try {
            ClassLoader classLoader = AntxUtil.class.getClassLoader();
            Properties props = loadProperties(
                classLoader.getResourceAsStream(AntxConstant.ANTX_CONTEXT_TOOLS));
            for (Iterator i=props.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry entry = (Map.Entry)i.next();
                String toolName = (String)entry.getKey();
                String toolClassName = (String)entry.getValue();
                Class toolClass = Class.forName(toolClassName, true, classLoader);
                context.setVariable(toolName, toolClass.newInstance());
            }
        }
        catch (IOException e) {
            throw new AntxException(e);
        }
        catch (ClassNotFoundException e) {
            throw new AntxException(e);
        }
        catch (InstantiationException e) {
            throw new AntxException(e);
        }
        catch (IllegalAccessException e) {
            throw new AntxException(e);
        }
    }
}
