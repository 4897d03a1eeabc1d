package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.xmlutil.PrefixToNamespace;

/**
 * For functions that take no arguments; any argument is a parse error.
 */
abstract class Function0 implements Function {

    abstract ConvertibleExpr makeCallExpr() throws ParseException;

    public ConvertibleExpr makeCallExpr(ConvertibleExpr[] argExprs,
                                        PrefixToNamespace prefixToNamespace,
                                        boolean continuable)
        throws ParseException {
	if (argExprs.length != 0)
	    throw new ParseException("expected zero arguments");

	return makeCallExpr();
    }
}
