/*
 * Asks the enclosing QueryTag's query for a library path of the given type and stores it in the
 * context variable named by var. Settings applied earlier in the same query body decide the
 * result.
 */
package com.alibaba.antx.repository.tag.query;

import com.alibaba.antx.jelly.tag.antx.AntxTagSupport;
import com.alibaba.antx.repository.query.LibraryPathQuery;
import com.alibaba.antx.repository.query.QueryException;
import com.alibaba.antx.util.StringUtil;

import org.apache.commons.jelly.JellyTagException;
import org.apache.commons.jelly.XMLOutput;

/**
 * <p>描述: 将外层选择器按 type 选出的类库路径存入 var 指定的变量, type 缺省为 "path".</p>
 */
public class SetPathTag extends AntxTagSupport {
    private String variableName;

    private String type;

    public void setVar(String variableName) {
        this.variableName = variableName;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void doTag(XMLOutput output) throws JellyTagException {
        // The default is written back into the field, so an empty or missing type is sent to the
        // query as "path".
        if (StringUtil.isEmpty(type)) {
            type = "path";
        }

        // var is checked after the type default but before the parent lookup, so a missing var
        // fails even outside a query.
        if (variableName == null) {
            throw new JellyTagException("No var was specified");
        }

        QueryTag queryTag = (QueryTag) findAncestorWithClass(QueryTag.class);

        if (queryTag == null) {
            throw new JellyTagException("<setPath> must be inside <query>");
        }

        LibraryPathQuery query = queryTag.getQuery();

        try {
            // The selection runs now with the resolved type; a QueryException leaves the variable
            // unset and is rethrown as a JellyTagException.
            getAntxContext().setVariable(variableName, query.doSelectLibraryPath(type));
        } catch (QueryException e) {
            throw new JellyTagException(e);
        }
    }
}
