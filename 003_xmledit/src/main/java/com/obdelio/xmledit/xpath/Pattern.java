/*
 * Tests a node against a compiled pattern within an evaluation context.
 */
package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.XNode;

/**
 * A compiled match pattern.
 */
public interface Pattern {
	public boolean matches(XNode node, ExprContext exprContext) throws EvalException;
}
