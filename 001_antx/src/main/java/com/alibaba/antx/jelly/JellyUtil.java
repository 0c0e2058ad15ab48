/*
 * Compiles Jelly scripts from a file or an input stream and runs them against a given context and
 * output. While a script compiles and runs, the context's root and current URLs can be pointed at
 * a caller-given URL; the previous values are put back afterwards. Stream input is parsed with a
 * namespace-aware SAX reader wrapped in a Jelly parser whose expressions come from
 * AntxExpressionFactory. The file variant of runScript opens the file, delegates to the stream
 * variant and closes the stream.
 */
package com.alibaba.antx.jelly;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.jelly.JellyContext;
import org.apache.commons.jelly.Script;
import org.apache.commons.jelly.XMLOutput;
import org.apache.commons.jelly.expression.ExpressionFactory;
import org.apache.commons.jelly.parser.XMLParser;
import org.xml.sax.XMLReader;

public class JellyUtil {
    /**
     * With a null rootUrl the context's URLs are left as they are. The old values are still saved
     * and set back in the finally block.
     */
    public static void runScript(InputStream scriptInputStream, URL rootUrl, JellyContext context,
                                 XMLOutput output) throws Exception {
        URL oldRoot = context.getRootURL();
        URL oldCurrent = context.getCurrentURL();

        if (rootUrl != null) {
            context.setRootURL(rootUrl);
            context.setCurrentURL(rootUrl);
        }

        try {
            Script script = compileScript(scriptInputStream, context);
            script.run(context, output);
        } finally {
            // The URLs are restored also when compiling or running throws.
            context.setRootURL(oldRoot);
            context.setCurrentURL(oldCurrent);
        }
    }

    public static void runScript(File scriptFile, URL rootUrl, JellyContext context,
                                 XMLOutput output) throws Exception {
        // An unreadable file, or one of zero length, is skipped silently: nothing is compiled or
        // run and no error is raised.
        if (!scriptFile.canRead() || scriptFile.length() < 1) {
            return;
        }

        InputStream scriptInputStream = new FileInputStream(scriptFile);

        try {
            runScript(scriptInputStream, rootUrl, context, output);
        } finally {
            scriptInputStream.close();
        }
    }

    /**
     * Goes through the context's own compileScript with the file's URL, not through the
     * AntxExpressionFactory parser used by the stream variants.
     */
    public static Script compileScript(File scriptFile, JellyContext context) throws Exception {
        return context.compileScript(scriptFile.toURI().toURL());
    }

    public static Script compileScript(InputStream scriptInputStream, JellyContext context)
            throws Exception {
        return compileScript(scriptInputStream, context, null);
    }

    /**
     * With an encoding, the bytes are decoded by an InputStreamReader using that charset name, and
     * an unknown name throws. With null, the raw stream goes to the SAX parser, which finds the
     * encoding from the bytes themselves.
     */
    public static Script compileScript(InputStream scriptInputStream, JellyContext context,
                                       String encoding) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);

        XMLReader reader = factory.newSAXParser().getXMLReader();
        // Anonymous subclass whose only change is the expression factory, so expressions in the
        // script are built by AntxExpressionFactory.
        XMLParser parser = new XMLParser(reader) {
            @Override
            protected ExpressionFactory createExpressionFactory() {
                return new AntxExpressionFactory();
            }
        };
        parser.setContext(context);

        Script script = null;

        if (encoding != null) {
            script = parser.parse(new InputStreamReader(scriptInputStream, encoding));
        } else {
            script = parser.parse(scriptInputStream);
        }

        // Returns the compiled form of the parsed script.
        return script.compile();
    }
}
