package com.alibaba.antx.jelly;

import org.apache.commons.jelly.JellyContext;
import org.apache.commons.jelly.JellyException;
import org.apache.commons.jelly.expression.Expression;
import org.apache.commons.jelly.expression.ExpressionSupport;
import org.apache.commons.jelly.expression.jexl.JexlExpressionFactory;

/**
 * The Jelly expression factory of antx scripts and properties. Expressions are JEXL, except that
 * a plain dotted name such as <code>${antx.home}</code> or <code>${src.dir}</code> is first looked
 * up as one whole variable name; only when no variable has that name is it evaluated as JEXL
 * (so <code>${pom.id}</code> still reads a property of <code>pom</code>).
 */
public class AntxExpressionFactory extends JexlExpressionFactory {
    private static final AntxExpressionFactory instance = new AntxExpressionFactory();

    public static AntxExpressionFactory getInstance() {
        return instance;
    }

    public AntxExpressionFactory() {
        setSupportAntVariables(false);
    }

    public Expression createExpression(final String text) throws JellyException {
        if (!isValidAntVariableName(text)) {
            return super.createExpression(text);
        }

        Expression jexl = null;

        try {
            jexl = super.createExpression(text);
        } catch (JellyException e) {
            // a name JEXL cannot parse is still a whole variable name
        }

        return new NameExpression(text, jexl);
    }

    /**
     * Names are letters, digits, '_', '.', '-' and ':', starting with a letter or '_'.
     */
    protected boolean isValidAntVariableName(String text) {
        if (text == null || text.length() == 0) {
            return false;
        }

        char first = text.charAt(0);

        if (!Character.isLetter(first) && first != '_') {
            return false;
        }

        for (int i = 1; i < text.length(); i++) {
            char ch = text.charAt(i);

            if (!Character.isLetterOrDigit(ch) && ch != '_' && ch != '.' && ch != '-' && ch != ':') {
                return false;
            }
        }

        return true;
    }

    /**
     * The whole name as a variable, else the JEXL expression.
     */
    private static class NameExpression extends ExpressionSupport {
        private final String name;
        private final Expression jexl;

        NameExpression(String name, Expression jexl) {
            this.name = name;
            this.jexl = jexl;
        }

        public String getExpressionText() {
            return "${" + name + "}";
        }

        public Object evaluate(JellyContext context) {
            Object value = context.getVariable(name);

            if (value == null && jexl != null) {
                value = jexl.evaluate(context);
            }

            return value;
        }

        public String toString() {
            return getExpressionText();
        }
    }
}
