/*
 * Markup goes straight to the file through one writer, with depth and startTagOpen as the state
 * shared by every call. Each method that writes markup first settles a pending start tag through
 * closeStartTag, except endElement, which either turns it into "/>" or writes an indented end tag.
 * Indentation is four spaces per level of depth. Write failures surface as SAXException, and
 * endDocument only flushes, so close must still follow it to release the file.
 */
package com.alibaba.antx.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Writes an indented UTF-8 XML file element by element: startDocument, startElement/endElement
 * pairs, processElement for an element holding only text, endDocument, close. An element with
 * nothing inside is written as &lt;name .../&gt;.
 */
public class SimpleXMLWriter {

    private static final String INDENT = "    ";

    private final Writer writer;

    private int depth;

    /**
     * A start tag written without its closing '>' yet, so that an empty element can end as "/>".
     */
    private boolean startTagOpen;

    public SimpleXMLWriter(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();

        if (parent != null) {
            parent.mkdirs();
        }

        writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
    }

    public void startDocument() throws SAXException {
        write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    }

    /**
     * Starts an element named qName (localName if qName is empty) with the attributes (may be
     * null).
     */
    public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
        // A pending start tag of the parent gets its '>' here, so the parent is written as an
        // element with content rather than as an empty one.
        closeStartTag();

        String name = StringUtil.isEmpty(qName) ? localName : qName;
        StringBuffer buf = new StringBuffer();

        indent(buf);
        buf.append('<').append(name);

        if (attrs != null) {
            for (int i = 0; i < attrs.getLength(); i++) {
                String attrName = attrs.getQName(i);

                if (StringUtil.isEmpty(attrName)) {
                    attrName = attrs.getLocalName(i);
                }

                // Values are escaped in attribute mode, so quotes and line breaks cannot end or
                // alter the double-quoted value.
                buf.append(' ').append(attrName).append("=\"").append(escape(attrs.getValue(i), true)).append('"');
            }
        }

        write(buf.toString());
        // The '>' is held back; the next call decides between ">" plus content and "/>" for an
        // empty element.
        startTagOpen = true;
        depth++;
    }

    public void endElement(String name) throws SAXException {
        // Depth drops before indenting, so the end tag lines up with its start tag: a child
        // started at depth 1 is indented four spaces and raises depth to 2, and its end tag, back
        // at depth 1, is indented four spaces too.
        depth--;

        // Nothing was written since the start tag, so the element is closed as empty; the name
        // argument goes unused in this case.
        if (startTagOpen) {
            startTagOpen = false;
            write("/>\n");
        } else {
            StringBuffer buf = new StringBuffer();

            indent(buf);
            buf.append("</").append(name).append(">\n");
            write(buf.toString());
        }
    }

    /**
     * Writes &lt;name&gt;text&lt;/name&gt; on one line.
     */
    public void processElement(String name, String text) throws SAXException {
        closeStartTag();

        StringBuffer buf = new StringBuffer();

        indent(buf);
        // Text is escaped in text mode: quotes, tabs and line breaks stay as they are.
        buf.append('<').append(name).append('>').append(escape(text, false)).append("</").append(name).append(">\n");
        write(buf.toString());
    }

    public void endDocument() throws SAXException {
        closeStartTag();

        try {
            writer.flush();
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }

    public void close() throws IOException {
        writer.close();
    }

    private void closeStartTag() throws SAXException {
        if (startTagOpen) {
            startTagOpen = false;
            write(">\n");
        }
    }

    private void indent(StringBuffer buf) {
        for (int i = 0; i < depth; i++) {
            buf.append(INDENT);
        }
    }

    private void write(String str) throws SAXException {
        try {
            writer.write(str);
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }

    private static String escape(String str, boolean attribute) {
        if (str == null) {
            return "";
        }

        StringBuffer buf = new StringBuffer(str.length());

        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);

            switch (c) {
                case '<':
                    buf.append("&lt;");
                    break;

                case '>':
                    buf.append("&gt;");
                    break;

                case '&':
                    buf.append("&amp;");
                    break;

                case '"':
                    // Inside an attribute a literal '"' would end the value.
                    buf.append(attribute ? "&quot;" : "\"");
                    break;

                case '\n':
                case '\r':
                case '\t':
                    // XML parsers turn literal tabs and line breaks in attribute values into
                    // spaces, so they become character references, e.g. '\n' gives "&#10;".
                    buf.append(attribute ? "&#" + (int) c + ";" : String.valueOf(c));
                    break;

                default:
                    buf.append(c);
            }
        }

        return buf.toString();
    }
}
