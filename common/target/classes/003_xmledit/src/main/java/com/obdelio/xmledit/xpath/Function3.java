package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.xmlutil.PrefixToNamespace;

/**
 * Checks for exactly three arguments and passes them, in order, to the three-argument form.
 */
abstract class Function3 implements Function {

    abstract ConvertibleExpr makeCallExpr(ConvertibleExpr arg1, 
                                          ConvertibleExpr arg2,
                                          ConvertibleExpr arg3)
        throws ParseException;

    public ConvertibleExpr makeCallExpr(ConvertibleExpr[] argExprs,
                                        PrefixToNamespace prefixToNamespace,
                                        boolean continuable)
        throws ParseException {
	if (argExprs.length != 3)
	    throw new ParseException("expected three arguments");

	return makeCallExpr(argExprs[0], argExprs[1], argExprs[2]);
    }
}
