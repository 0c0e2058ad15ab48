/*
 * Writes one module to its XML module file inside the repository directory. saveModule creates the
 * module directory, opens the writer and emits a module element. For each library, saveLibrary
 * writes a library element containing the items and then the dependencies. saveLibraryItem writes
 * each item as an element named by its "type" property, and the item's own save method writes the
 * content inside it. The writer is closed in the finally block even when writing fails midway.
 */
package com.alibaba.antx.repository.module;

import com.alibaba.antx.repository.Repository;
import com.alibaba.antx.util.FileObject;
import com.alibaba.antx.util.SimpleXMLWriter;
import com.alibaba.antx.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class ModuleSerializer {
	public void saveModule(Module module, File repositoryDir)
	throws IOException, SAXException {
		// the root directory of the module
		FileObject moduleDir = new FileObject(new File(repositoryDir, module.getName()));

		// Creates repositoryDir/<module name> and any missing parents; the boolean result is
		// ignored, so an existing directory is simply reused.
		moduleDir.getFile().mkdirs();

		File moduleFile = new File(moduleDir.getFile(), Repository.MODULE_FILE);

		// Starts as null so the finally block only closes a writer whose constructor succeeded.
		SimpleXMLWriter writer = null;

		try {
			writer = new SimpleXMLWriter(moduleFile);
			writer.startDocument();
			AttributesImpl attrs = new AttributesImpl();

			// The prereqs string is stored as the "prereqs" attribute of the module element, and only
			// when it is non-empty.
			if (!StringUtil.isEmpty(module.getPrereqs())) {
				attrs.addAttribute("", "", "prereqs", "CDATA", module.getPrereqs());
			}

			writer.startElement("", "", "module", attrs);

			if (module.getLibraries().size() > 0) {
				Iterator libraryIterator = module.getLibraries().iterator();

				while (libraryIterator.hasNext()) {
					saveLibrary(writer, (Library) libraryIterator.next(), moduleDir);
				}
			}

			writer.endElement("module");

			writer.endDocument();
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}

	// --------------------------------------------------------- private methods

	private void saveLibrary(SimpleXMLWriter writer, Library library, FileObject moduleDir)
	throws SAXException {
		AttributesImpl attrs = new AttributesImpl();

		// set uri, relative to the module name
		LibraryURI uri = library.getURI();
		// The URI is written relative to the module name and without its query string, because
		// each query entry is written as a separate attribute below.
		String uriString = uri.toString(LibraryURI.IMPACT_MODE | LibraryURI.NO_QUERY_STRING | LibraryURI.RELATIVE_MODE, library.getModule().getName());

		// When the relative URI comes out empty, the uri attribute is omitted entirely.
		if (!StringUtil.isEmpty(uriString)) {
			attrs.addAttribute("", "", "uri", "CDATA", uriString);
		}

		// set other attrs
		Iterator entryIterator = uri.getQuery().entrySet().iterator();

		while (entryIterator.hasNext()) {
			Map.Entry entry = (Map.Entry) entryIterator.next();
			String queryName = (String) entry.getKey();
			String queryValue = (String) entry.getValue();

			attrs.addAttribute("", "", queryName, "CDATA", queryValue);
		}

		writer.startElement("", "", "library", attrs);

		// the library-items;
		if (library.getLibraryItems().size() > 0) {
			Iterator itemIterator = library.getLibraryItems().iterator();

			while (itemIterator.hasNext()) {
				saveLibraryItem(writer, (LibraryItem) itemIterator.next(), moduleDir);
			}
		}

		// the dependencies
		if (library.getDependencies().size() > 0) {
			Iterator dependencyIterator = library.getDependencies().iterator();

			while (dependencyIterator.hasNext()) {
				// Dependencies are written in IMPACT_MODE with no base name and query included, as
				// the text of one required element each.
				writer.processElement("required", ((LibraryURI) dependencyIterator.next())
					.toString(LibraryURI.IMPACT_MODE, null));
			}
		}

		writer.endElement("library");
	}

	private void saveLibraryItem(
		SimpleXMLWriter writer, LibraryItem libraryItem, FileObject moduleDir)
	throws SAXException {
		AttributesImpl attrs = new AttributesImpl();
		// The type becomes the element name below, so it is skipped when copying properties to
		// attributes; every other property becomes an attribute.
		String type = libraryItem.getProperty("type");

		// the (path) attrs
		Iterator propertyIterator = libraryItem.getProperties().entrySet().iterator();

		while (propertyIterator.hasNext()) {
			Map.Entry entry = (Map.Entry) propertyIterator.next();
			String propertyName = (String) entry.getKey();
			String propertyValue = (String) entry.getValue();

			if (!"type".equals(propertyName)) {
				attrs.addAttribute("", "", propertyName, "CDATA", propertyValue);
			}
		}

		writer.startElement("", "", type, attrs);

		// the sub-class part
		libraryItem.save(writer, moduleDir);

		writer.endElement(type);
	}
}
