/*
 * Reads a module descriptor XML file into a Module with Commons Digester, with loadModule pushing
 * the module as the root object. Each library element becomes a Library whose URI comes from its
 * uri attribute plus its other attributes as query parameters; it is then passed to the module's
 * addLibrary. A child element of a library, matched by the "?" pattern, becomes a library item
 * whose class LibraryItemFactory picks by element name. That item adds its own rules for its child
 * elements before it is added to the library.
 */
package com.alibaba.antx.repository.module;

import com.alibaba.antx.AntxException;
import com.alibaba.toolkit.util.configuration.digester.ContextFactory;
import com.alibaba.toolkit.util.configuration.digester.ContextSensitiveDigester;
import com.alibaba.toolkit.util.configuration.digester.RuleSetFactory;

import java.io.IOException;

import org.apache.commons.digester.AbstractObjectCreationFactory;
import org.apache.commons.digester.Digester;
import org.apache.commons.digester.ExtendedBaseRules;
import org.apache.commons.digester.RuleSet;
import org.apache.commons.digester.RuleSetBase;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Library descriptor loader class
 * 
 * 
 */
public class ModuleLoader extends RuleSetBase {

    /**
     * Load a module
     * 
     * @param module
     *            Module data object
     * @throws IOException
     * @throws SAXException
     */
    public void loadModule(Module module) throws IOException, SAXException {
        ContextSensitiveDigester digester = new ContextSensitiveDigester();
        // ExtendedBaseRules supports the "?" pattern used below, which matches any direct child of
        // module/library.
        digester.setRules(new ExtendedBaseRules());
        digester.addRuleSet(this);
        // The module has to be on the stack before parsing, so that the set-next rule for library
        // elements has a parent to call addLibrary on.
        digester.push(module);
        digester.parse(module.getModuleFile());
    }

    /**
     * @see org.apache.commons.digester.RuleSetBase#addRuleInstances(Digester)
     */
    public void addRuleInstances(Digester digester) {
        ContextSensitiveDigester contextDigester = (ContextSensitiveDigester) digester;
        LibraryCreationFactory libraryFactory = new LibraryCreationFactory();
        LibraryItemCreationFactory libraryItemFactory = new LibraryItemCreationFactory();
        contextDigester.addSetProperties("module", "prereqs", "prereqs");
        contextDigester.addFactoryCreate("module/library", libraryFactory);
        contextDigester.addSetNext("module/library", "addLibrary");
        digester.addCallMethod("module/library/required", "addDependency", 0);
        // The order of these rules matters. For one pattern, begin() runs in the order the rules
        // were added, and getRuleSet peeks at the stack, so the factory-create rule must push the
        // item first.
        contextDigester.addFactoryCreate("module/library/?", libraryItemFactory);
        contextDigester.addSetContextRule("module/library/?", libraryItemFactory);
        contextDigester.addSetRuleSetRule("module/library/?", libraryItemFactory);
        contextDigester.addSetNext("module/library/?", "addLibraryItem");
    }

    /**
     * Library definition creation factory
     * 
     */
    private class LibraryCreationFactory extends AbstractObjectCreationFactory {

        /**
         * @see org.apache.commons.digester.ObjectCreationFactory#createObject(org.xml.sax.Attributes)
         */
        public Object createObject(Attributes attributes) throws AntxException {
            // For <library uri="lib?a=1" b="2">, the builder parses the default scheme jar, path
            // lib and query a=1, then adds b=2, giving jar:lib?a=1&b=2. A missing uri gives an
            // empty path, and addLibrary later prefixes the path with the module name.
            LibraryURIBuilder builder = new LibraryURIBuilder(attributes
                    .getValue("uri"));
            for (int i = 0; i < attributes.getLength(); i++) {
                String key = attributes.getQName(i);
                if ("uri".equals(key))
                    continue;

                String value = attributes.getValue(i);
                builder.addQuery(key, value);
            }

            LibraryURI uri = builder.toLibraryURI();
            Library library = new Library();
            library.setURI(uri);
            return library;
        }
    }

    /**
     * Library item creation factory
     * 
     */
    private class LibraryItemCreationFactory extends
            AbstractObjectCreationFactory implements ContextFactory,
            RuleSetFactory {

        /**
         * @see org.apache.commons.digester.ObjectCreationFactory#createObject(org.xml.sax.Attributes)
         */
        public Object createObject(Attributes attributes) throws AntxException {
            String match = getDigester().getMatch();
            // The element name is the type, so match module/library/foo gives "foo".
            String type = match.substring(match.lastIndexOf("/") + 1);
            LibraryItem libraryItem = LibraryItemFactory.getInstance()
                    .getLibraryItem(type);
            for (int i = 0; i < attributes.getLength(); i++) {
                String key = attributes.getQName(i);
                String value = attributes.getValue(i);
                // A type attribute is skipped so it cannot override the type taken from the
                // element name; all other attributes become item properties.
                if ("type".equals(key))
                    continue;
                libraryItem.setProperty(key, value);
            }

            return libraryItem;
        }

        /**
         * @see com.alibaba.toolkit.util.configuration.digester.ContextFactory#getContext(org.xml.sax.Attributes)
         */
        public String getContext(Attributes attributes) {
            String match = getDigester().getMatch();
            return match.substring(match.lastIndexOf("/") + 1);
        }

        /**
         * @see com.alibaba.toolkit.util.configuration.digester.RuleSetFactory#getRuleSet(org.xml.sax.Attributes)
         */
        public RuleSet getRuleSet(Attributes attributes) {
            LibraryItem libraryItem = (LibraryItem) digester.peek();
            return libraryItem.getRuleSet();
        }
    }
}
