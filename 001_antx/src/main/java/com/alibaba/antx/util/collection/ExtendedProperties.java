package com.alibaba.antx.util.collection;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Properties that also load from a URL, fail with an IOException (not a NullPointerException)
 * when the stream or URL is missing, e.g. a class-path resource that is not there, and drop the
 * trailing white space of each value.
 */
public class ExtendedProperties extends Properties {

    private static final long serialVersionUID = 1L;

    public ExtendedProperties() {
        super();
    }

    public synchronized void load(InputStream istream) throws IOException {
        if (istream == null) {
            throw new IOException("Properties resource not found");
        }

        Properties props = new Properties();

        props.load(istream);

        for (Iterator i = props.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();

            put(entry.getKey(), ((String) entry.getValue()).trim());
        }
    }

    /**
     * Loads from a URL; the stream is closed afterwards.
     */
    public synchronized void load(URL url) throws IOException {
        if (url == null) {
            throw new IOException("Properties resource not found");
        }

        InputStream istream = url.openStream();

        try {
            load(istream);
        } finally {
            istream.close();
        }
    }
}
