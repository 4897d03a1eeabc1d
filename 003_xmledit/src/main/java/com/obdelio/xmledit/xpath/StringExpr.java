package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.XNode;

/**
 * A compiled expression whose result is a string.
 */
public interface StringExpr {
	public String eval(XNode context, ExprContext exprContext) throws EvalException;
}
