package com.alibaba.antx.repository.module;

import com.alibaba.antx.AntxExpressionException;
import com.alibaba.antx.pom.project.Project;
import com.alibaba.antx.util.FileObject;
import com.alibaba.antx.util.SimpleXMLWriter;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.digester.RuleSet;
import org.xml.sax.SAXException;

/**
 * A library item: one file (or set of files) of a library, such as a jar and its sources.
 * 
 * <p>
 * An item has string properties (among them "type", the name it is registered under in
 * libraryItems.properties and the element name in module.xml) and belongs to one library. The
 * subclasses add their paths, which they read from module.xml (getRuleSet), write back (save),
 * delete and resolve for a project (evaluate).
 * </p>
 */
public abstract class LibraryItem {

    /**
     * Properties, kept in the order they were set, so module.xml keeps its attribute order.
     */
    private Map properties = new LinkedHashMap();

    /**
     * The library holding this item
     */
    private Library library;

    /**
     * Set a property. A null value removes it.
     * 
     * @param name
     *            Property name
     * @param value
     *            Property value
     */
    public void setProperty(String name, String value) {
        if (value == null) {
            properties.remove(name);
        } else {
            properties.put(name, value);
        }
    }

    /**
     * Get a property
     * 
     * @param name
     *            Property name
     * @return Property value, or null
     */
    public String getProperty(String name) {
        return (String) properties.get(name);
    }

    /**
     * Get a property
     * 
     * @param name
     *            Property name
     * @param defaultValue
     *            Value returned when the property is not set
     * @return Property value
     */
    public String getProperty(String name, String defaultValue) {
        String value = getProperty(name);
        return value == null ? defaultValue : value;
    }

    /**
     * Get all properties
     * 
     * @return Unmodifiable map of name to value
     */
    public Map getProperties() {
        return Collections.unmodifiableMap(properties);
    }

    /**
     * Get the library
     * 
     * @return the library
     */
    public Library getLibrary() {
        return library;
    }

    /**
     * Set the library
     * 
     * @param library
     *            the library to set
     */
    public void setLibrary(Library library) {
        this.library = library;
    }

    /**
     * Evaluate the item for a project: a new item of the same class, with the same properties and
     * library. Subclasses put their evaluated paths into it.
     * 
     * @param project
     *            Project providing the evaluation context
     * @return The evaluated library item
     * @throws AntxExpressionException
     */
    public LibraryItem evaluate(Project project) throws AntxExpressionException {
        LibraryItem libraryItem;
        try {
            libraryItem = (LibraryItem) getClass().newInstance();
        } catch (InstantiationException e) {
            throw new AntxExpressionException(e);
        } catch (IllegalAccessException e) {
            throw new AntxExpressionException(e);
        }
        libraryItem.properties.putAll(properties);
        libraryItem.library = library;
        return libraryItem;
    }

    /**
     * Get the rules reading the item's child elements of module.xml, relative to the digester's
     * current match.
     * 
     * @return Rule set
     */
    public abstract RuleSet getRuleSet();

    /**
     * Write the item's child elements into module.xml
     * 
     * @param xml
     *            The writer
     * @param basedir
     *            The module directory, paths are written relative to it
     * @throws SAXException
     */
    public abstract void save(SimpleXMLWriter xml, FileObject basedir) throws SAXException;

    /**
     * Delete the item's files that lie inside the module directory
     * 
     * @param basedir
     *            The module directory
     */
    public abstract void delete(FileObject basedir);

    /**
     * Get the path of a type
     * 
     * @param type
     *            Path type, such as "path" or "class-path"
     * @return The path, or null if the item has none of that type
     */
    public abstract String getPath(String type);

}
