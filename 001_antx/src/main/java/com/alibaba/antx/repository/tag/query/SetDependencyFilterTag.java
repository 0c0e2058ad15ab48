/*
 * Turns the trimmed body text into the dependency filter expression of the enclosing QueryTag's
 * query. A bad expression surfaces as a JellyTagException.
 */
package com.alibaba.antx.repository.tag.query;

import com.alibaba.antx.AntxExpressionException;
import com.alibaba.antx.jelly.tag.antx.AntxTagSupport;
import com.alibaba.antx.repository.query.LibraryPathQuery;

import org.apache.commons.jelly.JellyTagException;
import org.apache.commons.jelly.XMLOutput;

/**
 * <p>描述: 以标签体中的表达式为外层选择器设置依赖过滤器.</p>
 */
public class SetDependencyFilterTag extends AntxTagSupport {
    public void doTag(XMLOutput output) throws JellyTagException {
        QueryTag queryTag = (QueryTag) findAncestorWithClass(QueryTag.class);

        if (queryTag == null) {
            throw new JellyTagException("<setDependencyFilter> must be inside <query>");
        }

        LibraryPathQuery query = queryTag.getQuery();
        // The body is rendered to text and trimmed, so surrounding whitespace and newlines in the
        // script do not reach the expression.
        String expression = getBodyText().trim();

        try {
            query.setDependencyFilter(expression);
        } catch (AntxExpressionException e) {
            throw new JellyTagException(e);
        }
    }
}
