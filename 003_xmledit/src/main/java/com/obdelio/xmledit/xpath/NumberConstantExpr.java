/*
 * Holds a numeric literal parsed once; eval ignores both context arguments and returns it.
 */
package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.XNode;

class NumberConstantExpr extends ConvertibleNumberExpr {
	private final double value;

	NumberConstantExpr(double value) {
		this.value = value;
	}

	public double eval(XNode context, ExprContext exprContext) {
		return value;
	}
}
