/*
 * Converts a node-set expression to the other types by wrapping it. Each wrapper evaluates the
 * node-set again on each call and reads only as many nodes as it needs.
 */
package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.XNode;

/**
 * The nodes are returned in document order, without duplicates.
 */
abstract class ConvertibleNodeSetExpr extends ConvertibleExpr implements NodeSetExpr {
	ConvertibleStringExpr makeStringExpr() {
		return new ConvertibleStringExpr() {
			public String eval(XNode context, ExprContext exprContext) throws EvalException {
				return Converter.toString(ConvertibleNodeSetExpr.this.eval(context, exprContext));
			}
		};
	}

	ConvertibleNumberExpr makeNumberExpr() {
		// Goes through the string form, so a node-set becomes the number of its first node's
		// string-value. An empty set gives NaN.
		return makeStringExpr().makeNumberExpr();
	}

	ConvertibleBooleanExpr makeBooleanExpr() {
		return new ConvertibleBooleanExpr() {
			public boolean eval(XNode context, ExprContext exprContext) throws EvalException {
				// Tests for a non-empty set by reading at most one node.
				return ConvertibleNodeSetExpr.this.eval(context, exprContext).next() != null;
			}
		};
	}

	ConvertibleVariantExpr makeVariantExpr() {
		return new ConvertibleVariantExpr() {
			public Variant eval(XNode context, ExprContext exprContext) throws EvalException {
				return new VariantBase(ConvertibleNodeSetExpr.this.eval(context, exprContext));
			}
		};
	}

	ConvertibleNodeSetExpr makeNodeSetExpr() {
		return this;
	}

	/**
	 * No optimization flag is set by default.
	 */
	int getOptimizeFlags() {
		return 0;
	}
}
