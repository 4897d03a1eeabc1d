/*
 * Gives a boolean expression its conversions to string, number and variant by wrapping it in
 * anonymous expressions that evaluate it again on each call.
 */
package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.XNode;

abstract class ConvertibleBooleanExpr extends ConvertibleExpr implements BooleanExpr {
	ConvertibleStringExpr makeStringExpr() {
		return new ConvertibleStringExpr() {
			public String eval(XNode context, ExprContext exprContext) throws EvalException {
				return ConvertibleBooleanExpr.this.eval(context, exprContext) ? "true" : "false";
			}
		};
	}

	ConvertibleNumberExpr makeNumberExpr() {
		return new ConvertibleNumberExpr() {
			public double eval(XNode context, ExprContext exprContext) throws EvalException {
				// True becomes 1 and false 0, which matches Converter.toNumber for a Boolean.
				return ConvertibleBooleanExpr.this.eval(context, exprContext) ? 1 : 0;
			}
		};
	}

	ConvertibleBooleanExpr makeBooleanExpr() {
		// Already boolean, so no wrapper is needed.
		return this;
	}

	ConvertibleVariantExpr makeVariantExpr() {
		return new ConvertibleVariantExpr() {
			public Variant eval(XNode context, ExprContext exprContext) throws EvalException {
				return new VariantBase(
					Boolean.valueOf(ConvertibleBooleanExpr.this.eval(context, exprContext)));
			}
		};
	}
}
