package com.alibaba.antx.plugin;

import com.alibaba.antx.AntxConstant;
import com.alibaba.antx.AntxException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Analyzes plugin scripts without running them, and keeps what they contain in a PluginCache that
 * is saved as <code>plugin.cache</code> in the unpacked-plugins directory and loaded on the next
 * run.
 *
 * <p> A script named <code>plugin.jelly</code> belongs to the plugin named after its directory;
 * any other script (a project's <code>project.jelly</code>) is recorded under its canonical path.
 * </p>
 */
public class PluginCacheManager {
    private static final Log log = LogFactory.getLog(PluginCacheManager.class);

    private File unpackedPluginsDir;
    private File pluginScript;
    private PluginCache pluginCache = new PluginCache();

    /**
     * Sets the directory holding the unpacked plugins and the cache file, creating it if needed.
     */
    public void setUnpackedPluginsDir(File dir) throws AntxException {
        this.unpackedPluginsDir = dir;

        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new AntxException("Cannot create directory " + dir.getAbsolutePath());
        }
    }

    public File getCacheFile() {
        return new File(unpackedPluginsDir, AntxConstant.PLUGIN_CACHE_FILE);
    }

    public PluginCache getPluginCache() {
        return pluginCache;
    }

    public void setPluginScript(File pluginScript) {
        this.pluginScript = pluginScript;
    }

    /**
     * Reads the saved cache. Throws when there is none or it cannot be read; the cache is then
     * left empty.
     */
    public void loadCache() throws AntxException {
        File cacheFile = getCacheFile();

        if (!cacheFile.isFile()) {
            throw new AntxException("No plugin cache: " + cacheFile.getAbsolutePath());
        }

        ObjectInputStream in = null;

        try {
            in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(cacheFile)));
            pluginCache = (PluginCache) in.readObject();
        } catch (Exception e) {
            pluginCache = new PluginCache();
            throw new AntxException("Cannot read plugin cache: " + cacheFile.getAbsolutePath(), e);
        } finally {
            close(in);
        }

        log.debug("Loaded plugin cache " + cacheFile.getAbsolutePath());
    }

    public void saveCache() throws AntxException {
        File cacheFile = getCacheFile();
        ObjectOutputStream out = null;

        try {
            out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(cacheFile)));
            out.writeObject(pluginCache);
        } catch (IOException e) {
            throw new AntxException("Cannot write plugin cache: " + cacheFile.getAbsolutePath(), e);
        } finally {
            close(out);
        }

        log.debug("Saved plugin cache " + cacheFile.getAbsolutePath());
    }

    private void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * The name the script's goals and callbacks are recorded under.
     */
    protected String getPluginName(File script) throws AntxException {
        if (AntxConstant.PLUGIN_SCRIPT_FILE.equals(script.getName()) && script.getParentFile() != null) {
            return script.getAbsoluteFile().getParentFile().getName();
        }

        try {
            return script.getCanonicalPath();
        } catch (IOException e) {
            throw new AntxException(e);
        }
    }

    /**
     * Reads the current script's goals (name, prereqs, description), its preGoal, postGoal,
     * preAction and postAction callbacks, the taglibs it defines through
     * <code>jelly:define</code>'s taglib tag and the taglib URIs its elements use. What the cache
     * held for the same plugin before is dropped first.
     */
    public void analyzePlugin() throws AntxException {
        final String pluginName = getPluginName(pluginScript);

        log.debug("Analyzing " + pluginName + ": " + pluginScript.getAbsolutePath());

        pluginCache.invalidatePlugin(pluginName);

        final Plugin plugin = pluginCache.addPlugin(pluginName);

        DefaultHandler handler = new DefaultHandler() {
            public void startElement(String uri, String localName, String qName, Attributes attrs) {
                if (uri == null) {
                    uri = "";
                }

                if (localName == null || localName.length() == 0) {
                    localName = qName;
                }

                String name = attrs.getValue("name");

                if (isJeez(uri)) {
                    if ("goal".equals(localName) || "target".equals(localName)) {
                        if (name != null) {
                            Goal goal = pluginCache.addGoal(name, plugin);
                            String prereqs = attrs.getValue("goal".equals(localName) ? "prereqs" : "depends");

                            goal.setDescription(attrs.getValue("description"));

                            if (prereqs != null) {
                                for (StringTokenizer st = new StringTokenizer(prereqs, ", \t\r\n"); st.hasMoreTokens();) {
                                    goal.addPrerequisite(st.nextToken());
                                }
                            }
                        }
                    } else if (name != null) {
                        if ("preGoal".equals(localName)) {
                            pluginCache.addPreCallback(name, pluginName);
                        } else if ("postGoal".equals(localName)) {
                            pluginCache.addPostCallback(name, pluginName);
                        } else if ("preAction".equals(localName)) {
                            pluginCache.addPreActionCallback(name, pluginName);
                        } else if ("postAction".equals(localName)) {
                            pluginCache.addPostActionCallback(name, pluginName);
                        }
                    }
                } else if (AntxConstant.XMLNS_DEFINE_TAGLIB.equals(uri)) {
                    if ("taglib".equals(localName) && attrs.getValue("uri") != null) {
                        pluginCache.addDynaTaglib(attrs.getValue("uri"), plugin);
                    }
                } else if (uri.length() > 0) {
                    plugin.getDynaTaglibDependencies().add(uri);
                }
            }
        };

        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();

            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(pluginScript, handler);
        } catch (Exception e) {
            throw new AntxException("Cannot analyze plugin script " + pluginScript.getAbsolutePath(), e);
        }

        // the taglibs defined by the script itself are no dependencies
        for (Iterator i = plugin.getDynaTaglibs().iterator(); i.hasNext();) {
            plugin.getDynaTaglibDependencies().remove(i.next());
        }
    }

    private static boolean isJeez(String uri) {
        return AntxConstant.XMLNS_JEEZ_TAGLIB.contains(uri) || "jelly:werkz".equals(uri);
    }
}
