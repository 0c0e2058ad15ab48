/*
 * Runs the enclosing QueryTag's query for its libraries and stores the result in the context
 * variable named by var. Any filters or additions must come earlier in the same body to affect the
 * result.
 */
package com.alibaba.antx.repository.tag.query;

import com.alibaba.antx.jelly.tag.antx.AntxTagSupport;
import com.alibaba.antx.repository.query.LibraryPathQuery;
import com.alibaba.antx.repository.query.QueryException;

import org.apache.commons.jelly.JellyTagException;
import org.apache.commons.jelly.XMLOutput;

/**
 * <p>描述: 将外层选择器选中的类库存入 var 指定的变量.</p>
 */
public class SetLibrariesTag extends AntxTagSupport {
    private String variableName;

    public void setVar(String variableName) {
        this.variableName = variableName;
    }

    public void doTag(XMLOutput output) throws JellyTagException {
        // var is checked first, so a missing var fails even outside a query.
        if (variableName == null) {
            throw new JellyTagException("No var was specified");
        }

        QueryTag queryTag = (QueryTag) findAncestorWithClass(QueryTag.class);

        if (queryTag == null) {
            throw new JellyTagException("<setLibrariesFilter> must be inside <query>");
        }

        LibraryPathQuery query = queryTag.getQuery();

        // The query runs here, when this tag executes, and a QueryException is rethrown as a
        // JellyTagException without setting the variable.
        try {
            getAntxContext().setVariable(variableName, query.getLibraries());
        } catch (QueryException e) {
            throw new JellyTagException(e);
        }
    }
}
