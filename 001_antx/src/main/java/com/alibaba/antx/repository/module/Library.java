package com.alibaba.antx.repository.module;

import com.alibaba.toolkit.util.collection.ArrayHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Library definition
 * 
 */
public class Library {

    /**
     * The module
     */
    private Module module;

    /**
     * Library URI
     */
    private LibraryURI uri;

    /**
     * Library items
     */
    private List libraryItems;

    /**
     * Library dependencies
     */
    private Set dependencies;

    /**
     * Constructor
     */
    public Library() {
        libraryItems = new ArrayList();
        // Being a set, adding an equal URI twice keeps one entry. URI equality ignores query
        // order.
        dependencies = new ArrayHashSet();
    }

    /**
     * Get the module
     * 
     * @return the module
     */
    public Module getModule() {
        return module;
    }

    /**
     * Set the module
     * 
     * @param module
     *            the module to set
     */
    public void setModule(Module module) {
        this.module = module;
    }

    /**
     * Get library URI
     * 
     * @return Library URI
     */
    public LibraryURI getURI() {
        return uri;
    }

    /**
     * Set library URI
     * 
     * @param uri
     *            Library URI
     */
    public void setURI(LibraryURI uri) {
        this.uri = uri;
    }

    /**
     * Get library items
     * 
     * @return Unmodifiable library item collection
     */
    public Collection getLibraryItems() {
        // Read-only view. Items must go through addLibraryItem so their back-reference is set.
        return Collections.unmodifiableList(libraryItems);
    }

    /**
     * Add a library item
     * 
     * @param libraryItem
     *            Library item
     */
    public void addLibraryItem(LibraryItem libraryItem) {
        this.libraryItems.add(libraryItem);
        // Items resolve their paths through getLibrary().getModule(), so this link has to be set
        // before evaluate() is called.
        libraryItem.setLibrary(this);
    }

    /**
     * Get dependencies
     * 
     * @return Unmodifiable dependency set
     */
    public Collection getDependencies() {
        return Collections.unmodifiableSet(dependencies);
    }

    /**
     * Set a dependency
     * 
     * @param dependency
     *            Dependency library URI expression
     */
    public void addDependency(String dependency) {
        // The text is parsed by LibraryURI rules: a missing scheme becomes "jar" and outer slashes
        // are dropped. No module-name prefix is added here.
        this.dependencies.add(new LibraryURI(dependency));
    }

}
