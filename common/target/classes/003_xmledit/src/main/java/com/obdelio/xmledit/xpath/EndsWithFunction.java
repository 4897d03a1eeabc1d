package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.XNode;

/**
 * True when the first string ends with the second; an empty second string always gives true.
 */
class EndsWithFunction extends Function2 {

    ConvertibleExpr makeCallExpr(ConvertibleExpr expr1, ConvertibleExpr expr2)
        throws ParseException {
	final ConvertibleStringExpr stringExpr1 = expr1.makeStringExpr();
	final ConvertibleStringExpr stringExpr2 = expr2.makeStringExpr();

	return new ConvertibleBooleanExpr() {
		public boolean eval(XNode context, ExprContext exprContext)
		    throws EvalException {
		    String string1 = stringExpr1.eval(context, exprContext);
		    String string2 = stringExpr2.eval(context, exprContext);
        
		    return string1.endsWith(string2);
		}
	    };
    }
}
