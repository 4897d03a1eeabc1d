package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.XNode;

/**
 * A compiled expression whose result is a boolean.
 */
public interface BooleanExpr {
	public boolean eval(XNode context, ExprContext exprContext) throws EvalException;
}
