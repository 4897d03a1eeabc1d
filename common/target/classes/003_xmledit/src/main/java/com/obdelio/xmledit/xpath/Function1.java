package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.xmlutil.PrefixToNamespace;

/**
 * Checks for exactly one argument and passes it to the one-argument form.
 */
abstract class Function1 implements Function {

    abstract ConvertibleExpr makeCallExpr(ConvertibleExpr arg)
        throws ParseException;

    public ConvertibleExpr makeCallExpr(ConvertibleExpr[] argExprs,
                                        PrefixToNamespace prefixToNamespace,
                                        boolean continuable)
        throws ParseException {
	if (argExprs.length != 1)
	    throw new ParseException("expected one argument");

	return makeCallExpr(argExprs[0]);
    }
}
