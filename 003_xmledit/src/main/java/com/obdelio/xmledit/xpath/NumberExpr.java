package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.XNode;

/**
 * A compiled expression whose result is a number.
 */
public interface NumberExpr {
	public double eval(XNode context, ExprContext exprContext) throws EvalException;
}
