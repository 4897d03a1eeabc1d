package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.xmlutil.PrefixToNamespace;

/**
 * Checks for exactly two arguments and passes them, in order, to the two-argument form.
 */
abstract class Function2 implements Function {

    abstract ConvertibleExpr makeCallExpr(ConvertibleExpr arg1, 
                                          ConvertibleExpr arg2)
        throws ParseException;

    public ConvertibleExpr makeCallExpr(ConvertibleExpr[] argExprs,
                                        PrefixToNamespace prefixToNamespace,
                                        boolean continuable)
        throws ParseException {
	if (argExprs.length != 2)
	    throw new ParseException("expected two arguments");

	return makeCallExpr(argExprs[0], argExprs[1]);
    }
}
