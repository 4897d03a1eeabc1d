package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.XNode;

/**
 * A compiled expression whose result is a node-set.
 */
public interface NodeSetExpr {
	public NodeIterator eval(XNode context, ExprContext exprContext) throws EvalException;
}
