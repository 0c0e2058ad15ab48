/*
 * Wraps another XMLOutput and forwards every SAX and output call to it unchanged, except for the
 * three write methods, which also flush the wrapped output after writing. write can also hold text
 * back. After goalStarted() is called, the next written text is kept in a buffer instead of being
 * written. Later writes append to that buffer until one of them contains a non-whitespace
 * character, and then the whole buffer is written and flushed at once. Text still held is written
 * only by such a later write; no other method empties the buffer.
 */
package com.alibaba.antx.jelly;

import java.io.IOException;

import org.apache.commons.jelly.XMLOutput;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

public class FlushXMLOutput extends XMLOutput {
    private XMLOutput output;

    public FlushXMLOutput(XMLOutput output) {
        this.output = output;
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        output.characters(ch, start, length);
    }

    public void close() throws IOException {
        output.close();
    }

    public void comment(char[] ch, int start, int length) throws SAXException {
        output.comment(ch, start, length);
    }

    public void endCDATA() throws SAXException {
        output.endCDATA();
    }

    public void endDocument() throws SAXException {
        output.endDocument();
    }

    public void endDTD() throws SAXException {
        output.endDTD();
    }

    public void endElement(String localName) throws SAXException {
        output.endElement(localName);
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        output.endElement(namespaceURI, localName, qName);
    }

    public void endEntity(String name) throws SAXException {
        output.endEntity(name);
    }

    public void endPrefixMapping(String prefix) throws SAXException {
        output.endPrefixMapping(prefix);
    }

    /**
     * Equality, hash code and string form all come from the wrapped output, so the wrapper
     * compares, hashes and prints exactly as its delegate does.
     */
    public boolean equals(Object obj) {
        return output.equals(obj);
    }

    public void flush() throws IOException {
        output.flush();
    }

    public ContentHandler getContentHandler() {
        return output.getContentHandler();
    }

    public LexicalHandler getLexicalHandler() {
        return output.getLexicalHandler();
    }

    public int hashCode() {
        return output.hashCode();
    }

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        output.ignorableWhitespace(ch, start, length);
    }

    public void processingInstruction(String target, String data) throws SAXException {
        output.processingInstruction(target, data);
    }

    public void setContentHandler(ContentHandler contentHandler) {
        output.setContentHandler(contentHandler);
    }

    public void setDocumentLocator(Locator locator) {
        output.setDocumentLocator(locator);
    }

    public void setLexicalHandler(LexicalHandler lexicalHandler) {
        output.setLexicalHandler(lexicalHandler);
    }

    public void skippedEntity(String name) throws SAXException {
        output.skippedEntity(name);
    }

    public void startCDATA() throws SAXException {
        output.startCDATA();
    }

    public void startDocument() throws SAXException {
        output.startDocument();
    }

    public void startDTD(String name, String publicId, String systemId) throws SAXException {
        output.startDTD(name, publicId, systemId);
    }

    public void startElement(String localName) throws SAXException {
        output.startElement(localName);
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
            throws SAXException {
        output.startElement(namespaceURI, localName, qName, atts);
    }

    public void startElement(String localName, Attributes attributes) throws SAXException {
        output.startElement(localName, attributes);
    }

    public void startEntity(String name) throws SAXException {
        output.startEntity(name);
    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        output.startPrefixMapping(prefix, uri);
    }

    public String toString() {
        return output.toString();
    }

    /**
     * Set by goalStarted() and cleared by the first write after it, so only that one write goes
     * into the buffer.
     */
    private boolean goalStarted = false;

    /**
     * Text held back since the last goalStarted(). It is empty when nothing is pending, and write
     * uses that emptiness to choose pass-through mode.
     */
    private StringBuffer buffer = new StringBuffer();

    public void goalStarted() {
        goalStarted = true;
    }

    /**
     * Example: goalStarted(); write("[x]") keeps "[x]"; write("\n") makes the buffer "[x]\n" and
     * writes nothing; write("ok") writes "[x]\nok" in one call, flushes, and empties the buffer.
     */
    public void write(String text) throws SAXException {
        if (goalStarted) {
            // Replaces whatever the buffer held, so text pending from an earlier goal is dropped
            // rather than written. If text is empty, the buffer stays empty and the next write
            // passes straight through.
            buffer = new StringBuffer(text);
            goalStarted = false;
        } else {
            if (buffer.length() > 0) {
                buffer.append(text);

                // Only the new text is scanned, because whitespace-only writes never release the
                // buffer. The first buffered text may itself contain non-whitespace.
                for (int i = 0; i < text.length(); i++) {
                    char ch = text.charAt(i);

                    if (!Character.isWhitespace(ch)) {
                        output.write(buffer.toString());

                        try {
                            // An IOException from flushing is discarded, so the write itself still
                            // completes.
                            output.flush();
                        } catch (IOException e) {
                        }

                        // Empties the buffer so later writes take the pass-through branch until
                        // goalStarted() is called again.
                        buffer = new StringBuffer();
                        break;
                    }
                }
            } else {
                // Nothing is pending, so the text goes straight to the delegate and is flushed at
                // once.
                output.write(text);

                try {
                    output.flush();
                } catch (IOException e) {
                }
            }
        }
    }

    public void writeCDATA(String text) throws SAXException {
        output.writeCDATA(text);

        try {
            output.flush();
        } catch (IOException e) {
        }
    }

    public void writeComment(String text) throws SAXException {
        output.writeComment(text);

        try {
            output.flush();
        } catch (IOException e) {
        }
    }
}
