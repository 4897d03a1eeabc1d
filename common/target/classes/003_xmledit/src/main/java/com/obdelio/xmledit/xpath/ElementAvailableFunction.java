package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;

/**
 * True only when the QName belongs to the XSLT namespace.
 */
class ElementAvailableFunction implements Function {

    public ConvertibleExpr makeCallExpr(ConvertibleExpr[] argExprs, 
                                        final PrefixToNamespace prefixToNamespace,
                                        final boolean acceptUnknownPrefix)
        throws ParseException {
	if (argExprs.length != 1)
	    throw new ParseException("expected one argument");

	final ConvertibleStringExpr stringExpr = argExprs[0].makeStringExpr();

	return new ConvertibleBooleanExpr() {
		public boolean eval(XNode context, ExprContext exprContext) 
		    throws EvalException {
		    String prefixedName = stringExpr.eval(context, exprContext);
		    // The third parameter is passed on as acceptUnknownPrefix, which decides how an
		    // undeclared prefix is handled.
		    Name name = KeyFunction.parseName(prefixedName, 
                        prefixToNamespace, acceptUnknownPrefix);
		    return (name.getNamespace() == Namespace.XSLT);
		}
	    };
    }
}
