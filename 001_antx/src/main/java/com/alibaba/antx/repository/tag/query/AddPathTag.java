/*
 * Adds a before path and an after path from its attributes to the LibraryPathQuery of the
 * enclosing QueryTag, and runs inside that QueryTag's body once the query exists.
 */
package com.alibaba.antx.repository.tag.query;

import com.alibaba.antx.jelly.tag.antx.AntxTagSupport;
import com.alibaba.antx.repository.query.LibraryPathQuery;
import com.alibaba.antx.util.StringUtil;

import java.io.IOException;

import org.apache.commons.jelly.JellyTagException;
import org.apache.commons.jelly.XMLOutput;

/**
 * <p>描述: 向外层 &lt;query&gt; 的选择器添加前置/后置路径.</p>
 */
public class AddPathTag extends AntxTagSupport {
    private String beforePath;

    private String afterPath;

    public void setBefore(String beforePath) {
        this.beforePath = beforePath;
    }

    public void setAfter(String afterPath) {
        this.afterPath = afterPath;
    }

    public void doTag(XMLOutput output) throws JellyTagException {
        QueryTag queryTag = (QueryTag) findAncestorWithClass(QueryTag.class);

        if (queryTag == null) {
            throw new JellyTagException("<addPath> must be inside <query>");
        }

        LibraryPathQuery query = queryTag.getQuery();

        // The before path is added first, and an IOException from either call is rethrown as a
        // JellyTagException. If the before path fails, the after path is never added.
        try {
            if (!StringUtil.isEmpty(beforePath)) {
                query.addBeforePath(beforePath);
            }

            if (!StringUtil.isEmpty(afterPath)) {
                query.addAfterPath(afterPath);
            }
        } catch (IOException e) {
            throw new JellyTagException(e);
        }
    }
}
