/*
 * Wraps a number expression so that it can be used where a string, boolean or variant is needed,
 * evaluating it again on each call.
 */
package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.XNode;

abstract class ConvertibleNumberExpr extends ConvertibleExpr implements NumberExpr {
	ConvertibleStringExpr makeStringExpr() {
		return new ConvertibleStringExpr() {
			public String eval(XNode context, ExprContext exprContext) throws EvalException {
				// Formats with Converter's number rules: 2.50 becomes "2.5" and 3.0 becomes "3".
				return Converter.toString(ConvertibleNumberExpr.this.eval(context, exprContext));
			}
		};
	}

	ConvertibleNumberExpr makeNumberExpr() {
		return this;
	}

	ConvertibleBooleanExpr makeBooleanExpr() {
		return new ConvertibleBooleanExpr() {
			public boolean eval(XNode context, ExprContext exprContext) throws EvalException {
				double d = ConvertibleNumberExpr.this.eval(context, exprContext);
				// NaN and both zeros are false; any other value, infinities included, is true.
				return d != 0 && !Double.isNaN(d);
			}
		};
	}

	ConvertibleVariantExpr makeVariantExpr() {
		return new ConvertibleVariantExpr() {
			public Variant eval(XNode context, ExprContext exprContext) throws EvalException {
				return new VariantBase(
					Double.valueOf(ConvertibleNumberExpr.this.eval(context, exprContext)));
			}
		};
	}
}
