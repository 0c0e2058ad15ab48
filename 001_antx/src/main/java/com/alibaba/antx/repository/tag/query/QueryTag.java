/*
 * Builds a fresh LibraryPathQuery each time the tag runs and lends it to the child tags in its
 * body through getQuery. dependencies is kept as a collection; every other attribute becomes a
 * Boolean and is matched by name to a QueryOption, and only true options are switched on before
 * the body runs.
 */
package com.alibaba.antx.repository.tag.query;

import com.alibaba.antx.jelly.tag.antx.AntxDynaTagSupport;
import com.alibaba.antx.repository.query.LibraryPathQuery;
import com.alibaba.antx.repository.query.QueryOption;
import com.alibaba.toolkit.util.typeconvert.Convert;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.jelly.JellyTagException;
import org.apache.commons.jelly.XMLOutput;

/**
 * <p>描述: 创建一个类库选择器, 供内部的子标签使用.</p>
 *
 * <p>除 dependencies 外, 其余属性均视为 {@link QueryOption} 的布尔开关.</p>
 */
public class QueryTag extends AntxDynaTagSupport {
    /**
     * Null until doTag runs, so child tags only see a query from inside this tag's body.
     */
    private LibraryPathQuery query;

    private Collection dependencies;

    /**
     * Null values are dropped. Since dependencies never reaches super.setAttribute, it is absent
     * from getAttributes and is not looked up as an option. For example, a value "true" is stored
     * as Boolean.TRUE under its own attribute name.
     */
    public void setAttribute(String name, Object o) {
        if (o != null) {
            if ("dependencies".equals(name)) {
                this.dependencies = (Collection) o;
            } else {
                super.setAttribute(name, Convert.asType(o.toString(), Boolean.class));
            }
        }
    }

    public LibraryPathQuery getQuery() {
        return query;
    }

    public void doTag(XMLOutput output) throws JellyTagException {
        query = new LibraryPathQuery(getAntxContext().getProject());

        query.setAntxJellyContext(getAntxContext());

        if (dependencies != null) {
            query.setDependencies(dependencies);
        }

        Iterator i = getAttributes().entrySet().iterator();

        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry) i.next();

            String optionName = (String) entry.getKey();

            QueryOption option = (QueryOption) com.alibaba.toolkit.util.enumeration.Enum.getEnumByName(
                    QueryOption.class, optionName);

            // An attribute name with no matching QueryOption stops the tag before the body runs.
            if (option == null) {
                throw new JellyTagException("Unknown attribute " + optionName);
            }

            // A false value leaves the option unset; it does not clear it.
            if ((Boolean) entry.getValue()) {
                query.setOption(option);
            }
        }

        invokeBody(output);
    }
}
