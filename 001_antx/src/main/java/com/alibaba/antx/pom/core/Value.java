package com.alibaba.antx.pom.core;

import com.alibaba.antx.AntxExpressionException;
import com.alibaba.antx.jelly.AntxExpressionFactory;
import com.alibaba.antx.pom.NodeConfigurationException;
import com.alibaba.antx.pom.project.Project;
import org.apache.avalon.framework.configuration.Configuration;

import org.apache.commons.jelly.JellyContext;
import org.apache.commons.jelly.expression.CompositeExpression;
import org.apache.commons.jelly.expression.ConstantExpression;
import org.apache.commons.jelly.expression.Expression;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An expression node: a Jelly expression string (such as <code>${basedir}/src</code>) that is
 * evaluated in the context of its project each time it is read.
 */
public class Value extends Node {
    private static final Log log = LogFactory.getLog(Value.class);

    private String expressionString;
    private Expression expression;
    /**
     * Set while this value is being evaluated, so that a value referring to itself (a property
     * <code>x</code> with value <code>${x}</code>) ends instead of recursing.
     */
    private transient boolean evaluating;

    /**
     * Creates an empty value.
     */
    public Value() {
    }

    /**
     * Creates a value of the given expression.
     * 
     * @param expressionString the expression, <code>null</code> for an empty value
     * @param project the project in whose context the value is evaluated
     * @param inheritable whether other projects take this value
     * @throws AntxExpressionException if the expression can not be parsed
     */
    public Value(String expressionString, Project project, boolean inheritable)
                                                                                throws AntxExpressionException {
        super(project, inheritable);
        setExpressionString(expressionString);
    }

    public String getExpressionString() {
        return expressionString;
    }

    /**
     * Sets and parses the expression.
     * 
     * @param expressionString the expression, <code>null</code> for an empty value
     * @throws AntxExpressionException if the expression can not be parsed
     */
    public void setExpressionString(String expressionString) throws AntxExpressionException {
        Expression parsed = null;

        if (expressionString != null) {
            try {
                parsed = CompositeExpression.parse(expressionString, AntxExpressionFactory
                        .getInstance());
            } catch (Exception e) {
                throw new AntxExpressionException("Invalid expression \"" + expressionString
                                                  + "\"", e);
            }
        }

        this.expressionString = expressionString;
        this.expression = parsed;
    }

    /**
     * Returns whether the value has no expression or an empty one.
     */
    public boolean isEmpty() {
        return expressionString == null || expressionString.length() == 0;
    }

    /**
     * Returns whether the value is the same wherever it is evaluated (no <code>${...}</code> in
     * it).
     */
    public boolean isConstant() {
        return expression == null || expression instanceof ConstantExpression;
    }

    /**
     * Evaluates the expression in the context of the project.
     * 
     * @return the value, <code>null</code> for an empty value
     */
    public Object evaluate() {
        if (expression == null) {
            return null;
        }

        if (isConstant()) {
            return expression.evaluate(null);
        }

        JellyContext context = getProject() == null ? null : getProject().getContext();

        if (context == null || evaluating) {
            if (evaluating) {
                log.warn("Expression refers to itself: " + expressionString);
            }

            return null;
        }

        evaluating = true;

        try {
            Object value = expression.evaluate(context);

            // A node (such as the property ${x} itself) is read here, while the guard holds.
            return value instanceof Node ? value.toString() : value;
        } finally {
            evaluating = false;
        }
    }

    /**
     * Evaluates the expression as a string.
     * 
     * @return the string, <code>null</code> for an empty value
     */
    public String evaluateAsString() {
        Object value = evaluate();
        return value == null ? null : value.toString();
    }

    /**
     * Evaluates the expression as a boolean: <code>true</code>, <code>yes</code> and
     * <code>on</code> (any case) are true.
     */
    public boolean evaluateAsBoolean() {
        Object value = evaluate();

        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }

        if (value == null) {
            return false;
        }

        String str = value.toString().trim();
        return "true".equalsIgnoreCase(str) || "yes".equalsIgnoreCase(str)
               || "on".equalsIgnoreCase(str);
    }

    /**
     * Configures the value from the element text, or else its <code>value</code> attribute.
     */
    public void configure(Configuration config) throws NodeConfigurationException {
        String value = config.getValue(null);

        if (value == null) {
            value = config.getAttribute("value", null);
        }

        try {
            setExpressionString(value);
        } catch (AntxExpressionException e) {
            throw new NodeConfigurationException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    protected Node create(Project project) throws NodeConfigurationException {
        Value value = (Value) super.create(project);

        // The parsed expression does not depend on the project, so it is shared.
        value.expressionString = expressionString;
        value.expression = expression;
        return value;
    }

    /**
     * Returns the evaluated value, or an empty string for an empty value.
     */
    public String toString() {
        String value = evaluateAsString();
        return value == null ? "" : value;
    }
}
