package com.alibaba.antx.jelly.tag.antx;

import com.alibaba.antx.jelly.AntxExpressionFactory;

import org.apache.commons.jelly.JellyTagException;
import org.apache.commons.jelly.MissingAttributeException;
import org.apache.commons.jelly.XMLOutput;
import org.apache.commons.jelly.expression.CompositeExpression;
import org.apache.commons.jelly.expression.Expression;
import org.xml.sax.SAXException;

/**
 * <code>&lt;antx:eval value="${text}" var="name"/&gt;</code>: evaluates the text given by
 * <code>value</code> (for example a property whose value holds <code>${...}</code>) as an
 * expression in the current context. With <code>var</code> the result is set in that variable,
 * else it is written out. Without <code>value</code>, the tag's body text is evaluated.
 */
public class EvalTag extends AntxTagSupport {
    private Object value;
    private String var;

    public void setValue(Object value) {
        this.value = value;
    }

    public void setVar(String var) {
        this.var = var;
    }

    public void doTag(XMLOutput output) throws MissingAttributeException, JellyTagException {
        String text = (value != null) ? value.toString() : getBodyText(false);

        if (value == null && text.length() == 0) {
            throw new MissingAttributeException("value");
        }

        Object result;

        try {
            Expression expression = CompositeExpression.parse(text, AntxExpressionFactory.getInstance());

            result = expression.evaluate(getContext());
        } catch (Exception e) {
            throw new JellyTagException("Cannot evaluate: " + text, e);
        }

        if (var != null) {
            getContext().setVariable(var, result);
        } else if (result != null) {
            try {
                output.write(result.toString());
            } catch (SAXException e) {
                throw new JellyTagException(e);
            }
        }
    }
}
