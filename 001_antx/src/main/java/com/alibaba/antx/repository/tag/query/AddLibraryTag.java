/*
 * Adds extra libraries, a before list and an after list, to the LibraryPathQuery of the enclosing
 * QueryTag; it must run inside that QueryTag's body, after the query has been built.
 */
package com.alibaba.antx.repository.tag.query;

import com.alibaba.antx.jelly.tag.antx.AntxTagSupport;
import com.alibaba.antx.repository.query.LibraryPathQuery;
import com.alibaba.antx.util.StringUtil;

import org.apache.commons.jelly.JellyTagException;
import org.apache.commons.jelly.XMLOutput;

/**
 * <p>描述: 向外层 &lt;query&gt; 的选择器添加前置/后置类库.</p>
 */
public class AddLibraryTag extends AntxTagSupport {
    private String beforeLibraries;

    private String afterLibraries;

    public void setBefore(String beforeLibraries) {
        this.beforeLibraries = beforeLibraries;
    }

    public void setAfter(String afterLibraries) {
        this.afterLibraries = afterLibraries;
    }

    public void doTag(XMLOutput output) throws JellyTagException {
        // Walks up the tag tree to the nearest QueryTag, whose query already exists because
        // QueryTag builds it before invoking its body.
        QueryTag queryTag = (QueryTag) findAncestorWithClass(QueryTag.class);

        if (queryTag == null) {
            throw new JellyTagException("<addLibrary> must be inside <query>");
        }

        LibraryPathQuery query = queryTag.getQuery();

        // Each attribute is passed on only when non-empty, so leaving one out adds nothing on that
        // side.
        if (!StringUtil.isEmpty(beforeLibraries)) {
            query.addBeforeLibraries(beforeLibraries);
        }

        if (!StringUtil.isEmpty(afterLibraries)) {
            query.addAfterLibraries(afterLibraries);
        }
    }
}
