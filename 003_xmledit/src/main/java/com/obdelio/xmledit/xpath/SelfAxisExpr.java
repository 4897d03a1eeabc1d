/*
 * Yields just the context node, through a one-shot iterator that returns it once and then null.
 */
package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.XNode;

/**
 * The expression ".": the context node.
 */
class SelfAxisExpr extends ConvertibleNodeSetExpr {
	public NodeIterator eval(XNode context, ExprContext exprContext) {
		return new SingleNodeIterator(context);
	}
}
