/*
 * Wraps a string expression for use as a number, boolean or variant, evaluating it again on each
 * call.
 */
package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.XNode;

abstract class ConvertibleStringExpr extends ConvertibleExpr implements StringExpr {
	ConvertibleStringExpr makeStringExpr() {
		return this;
	}

	ConvertibleNumberExpr makeNumberExpr() {
		return new ConvertibleNumberExpr() {
			public double eval(XNode context, ExprContext exprContext) throws EvalException {
				// A string that is not a plain decimal gives NaN, so "1e3" and "" both become NaN.
				return Converter.toNumber(ConvertibleStringExpr.this.eval(context, exprContext));
			}
		};
	}

	ConvertibleBooleanExpr makeBooleanExpr() {
		return new ConvertibleBooleanExpr() {
			public boolean eval(XNode context, ExprContext exprContext) throws EvalException {
				// Only the empty string is false; " 0" and "false" are true.
				return ConvertibleStringExpr.this.eval(context, exprContext).length() > 0;
			}
		};
	}

	ConvertibleVariantExpr makeVariantExpr() {
		return new ConvertibleVariantExpr() {
			public Variant eval(XNode context, ExprContext exprContext) throws EvalException {
				return new VariantBase(ConvertibleStringExpr.this.eval(context, exprContext));
			}
		};
	}
}
