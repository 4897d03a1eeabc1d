package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;

/**
 * Joins the string values of all arguments in order; with no arguments the result is "".
 */
class ConcatFunction implements Function {

    public ConvertibleExpr makeCallExpr(ConvertibleExpr[] argExprs, 
                                        PrefixToNamespace prefixToNamespace,
                                        boolean continuable)
        throws ParseException {
	// Arguments become string expressions once, when the call is built, not on every evaluation.
	final StringExpr[] se = new StringExpr[argExprs.length];
	for (int i = 0; i < se.length; ++i) 
	    se[i] = argExprs[i].makeStringExpr();

	return new ConvertibleStringExpr() {
		public String eval(XNode context, ExprContext exprContext) 
		    throws EvalException {
		    StringBuffer buffer = new StringBuffer();
		    for (int i = 0; i < se.length; ++i) {
			buffer.append(se[i].eval(context, exprContext));
		    }

		    return buffer.toString();
		}
	    };
    }
}
