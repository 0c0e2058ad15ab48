/*
 * Creates library items by type name. A properties resource on the class path maps each type to a
 * class name, and getLibraryItem instantiates that class through its no-argument constructor and
 * records the type on the new item. The mapping is loaded only once, when the singleton is built.
 */
package com.alibaba.antx.repository.module;

import com.alibaba.antx.AntxException;
import com.alibaba.antx.AntxRuntimeException;
import com.alibaba.antx.util.StringUtil;
import com.alibaba.antx.util.collection.ExtendedProperties;

import java.io.IOException;
import java.util.Properties;

/**
 * Library item factory
 * 
 * 
 */
public class LibraryItemFactory {

    /**
     * Library item type definitions
     */
    public static final String LIBRARY_ITEM_TYPE_DEFINITIONS = "com/alibaba/antx/repository/module/libraryItems.properties";

    /**
     * Singleton instance
     */
    private static final LibraryItemFactory instance = new LibraryItemFactory();

    /**
     * Library item types
     */
    private final Properties libraryItemTypes;

    /**
     * Constructor
     */
    protected LibraryItemFactory() {
        ExtendedProperties props = new ExtendedProperties();
        try {
            // An I/O failure becomes an unchecked exception, so it surfaces while the singleton is
            // being initialised.
            props.load(this.getClass().getClassLoader().getResource(
                    LIBRARY_ITEM_TYPE_DEFINITIONS));
        } catch (IOException e) {
            throw new AntxRuntimeException(e);
        }

        this.libraryItemTypes = props;
    }

    /**
     * Get singleton instance
     * 
     * @return Singleton instance
     */
    public static LibraryItemFactory getInstance() {
        return instance;
    }

    /**
     * Get library item
     * 
     * @param type
     *            Item type
     * @return Library item
     * @throws AntxException
     */
    public LibraryItem getLibraryItem(final String _type) throws AntxException {
        // Surrounding whitespace is dropped before the lookup, and the trimmed name is the one
        // stored as the item's type property.
        String type = StringUtil.trimWhitespace(_type);
        String className = libraryItemTypes.getProperty(type);
        if (className == null)
            throw new AntxException("Unknown library item type: " + type);

        Class libraryItemClass = null;
        LibraryItem libraryItem = null;
        try {
            libraryItemClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new AntxException("Class not found", e);
        }
        // A mapped class that does not extend LibraryItem fails the cast and is reported as
        // AntxException, the same as a class that cannot be instantiated.
        try {
            libraryItem = (LibraryItem) libraryItemClass.newInstance();
        } catch (InstantiationException e) {
            throw new AntxException(e);
        } catch (IllegalAccessException e) {
            throw new AntxException(e);
        } catch (ClassCastException e) {
            throw new AntxException(e);
        }

        libraryItem.setProperty("type", type);
        return libraryItem;
    }

}
