package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.XNode;

/**
 * A compiled expression whose result is a value of any type.
 */
public interface VariantExpr {
	public Variant eval(XNode context, ExprContext exprContext) throws EvalException;
}
