package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.model.ElementModel;

/**
 * An object which evaluates expressions in the context of an element.
 */
public interface ExpressionEvaluator
{
    /**
     * Evaluates <code>expr</code> in the context of
     * <code>localContext</code>.
     *
     * @param expr the expression to be evaluated
     *
     * @param localContext the context element
     *
     * @return the value of <code>expr</code>
     *
     * @exception Exception if <code>expr</code> cannot be evaluated
     */
    String evaluateExpression(String expr, ElementModel localContext)
        throws Exception;
}
