/*
 * Builds one item for the library of the enclosing install tag. The type attribute picks an
 * instance from the item factory, and every other attribute is copied onto that instance before it
 * is added to the library. setAttribute gathers the attributes as strings, and doTag applies them.
 */
package com.alibaba.antx.repository.tag;

import com.alibaba.antx.AntxException;
import com.alibaba.antx.jelly.tag.antx.AntxDynaTagSupport;
import com.alibaba.antx.repository.module.Library;
import com.alibaba.antx.repository.module.LibraryItem;
import com.alibaba.antx.repository.module.LibraryItemFactory;
import com.alibaba.antx.util.StringUtil;
import com.alibaba.toolkit.util.typeconvert.Convert;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.jelly.JellyTagException;
import org.apache.commons.jelly.XMLOutput;

public class InstallLibraryItemTag extends AntxDynaTagSupport {
	/*
	 * ============================================================= * instance
	 * properties * =============================================================
	 */
	private String type;

	/*
	 * ============================================================= * property
	 * setters * =============================================================
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Null values are dropped, so such an attribute is neither stored nor applied. The type
	 * attribute is kept apart so it is never copied onto the item.
	 */
	public void setAttribute(String name, Object value) {
		if (value != null) {
			String strValue = Convert.asString(value);

			if ("type".equals(name))
				setType(strValue);
			else
				super.setAttribute(name, strValue);
		}
	}

	/*
	 * ============================================================= * tag
	 * methods * =============================================================
	 */
	public void doTag(XMLOutput output) throws JellyTagException {
		// An absent or empty type falls back to class, and that value then stays in the field for
		// any later run of this tag instance.
		if (StringUtil.isEmpty(type))
			type = "class";

		InstallLibraryTag installLibraryTag = (InstallLibraryTag) findAncestorWithClass(InstallLibraryTag.class);

		if (installLibraryTag == null)
			throw new JellyTagException("<libraryItem> must be inside <installLibrary>");

		try {
			Library library = installLibraryTag.getLibrary();
			LibraryItem libraryItem = LibraryItemFactory.getInstance().getLibraryItem(type);

			for (Iterator i = getAttributes().entrySet().iterator(); i.hasNext();) {
				Map.Entry entry = (Map.Entry) i.next();
				String name = (String) entry.getKey();
				String value = (String) entry.getValue();
				PropertyDescriptor pd = null;

				// A failed descriptor lookup is ignored and leaves pd null, so the attribute goes
				// to setProperty instead of failing the tag.
				try {
					pd = PropertyUtils.getPropertyDescriptor(libraryItem, name);
				} catch (NoSuchMethodException e) {
				} catch (IllegalAccessException e) {
				} catch (InvocationTargetException e) {
				}

				// A name that matches a bean property is set through BeanUtils, which converts the
				// string to the property's type. For any other name, such as foo=bar on an item
				// with no foo property, setProperty(foo, bar) stores it.
				if (pd != null) {
					try {
						BeanUtils.setProperty(libraryItem, name, value);
					} catch (IllegalAccessException e) {
						throw new JellyTagException(e);
					} catch (InvocationTargetException e) {
						throw new JellyTagException(e);
					}
				} else {
					libraryItem.setProperty(name, value);
				}
			}

			library.addLibraryItem(libraryItem);
		} catch (AntxException e) {
			throw new JellyTagException(e);
		}
	}
}
