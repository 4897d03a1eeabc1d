/*
 * Defers every conversion to evaluation time: each wrapper evaluates the variant expression and
 * asks the resulting Variant to convert itself.
 */
package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.XNode;

/**
 * An expression whose type is known only at evaluation time, such as a variable reference.
 */
abstract class ConvertibleVariantExpr extends ConvertibleExpr implements VariantExpr {
	ConvertibleStringExpr makeStringExpr() {
		return new ConvertibleStringExpr() {
			public String eval(XNode context, ExprContext exprContext) throws EvalException {
				return ConvertibleVariantExpr.this.eval(context, exprContext).convertToString();
			}
		};
	}

	ConvertibleNumberExpr makeNumberExpr() {
		return new ConvertibleNumberExpr() {
			public double eval(XNode context, ExprContext exprContext) throws EvalException {
				return ConvertibleVariantExpr.this.eval(context, exprContext).convertToNumber();
			}
		};
	}

	ConvertibleBooleanExpr makeBooleanExpr() {
		return new ConvertibleBooleanExpr() {
			public boolean eval(XNode context, ExprContext exprContext) throws EvalException {
				return ConvertibleVariantExpr.this.eval(context, exprContext).convertToBoolean();
			}
		};
	}

	ConvertibleVariantExpr makeVariantExpr() {
		return this;
	}

	/**
	 * Unlike the other expression types, a variant may be used as a node-set, so this override
	 * stops the base class from raising a ParseException at parse time. A value that turns out not
	 * to be a node-set is left to convertToNodeSet at evaluation time.
	 */
	ConvertibleNodeSetExpr makeNodeSetExpr() {
		return new ConvertibleNodeSetExpr() {
			public NodeIterator eval(XNode context, ExprContext exprContext) throws EvalException {
				return ConvertibleVariantExpr.this.eval(context, exprContext).convertToNodeSet();
			}
		};
	}
}
