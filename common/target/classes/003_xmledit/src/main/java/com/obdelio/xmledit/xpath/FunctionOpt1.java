package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.xmlutil.PrefixToNamespace;

/**
 * For functions whose single argument may be left out.
 */
abstract class FunctionOpt1 implements Function {

    abstract ConvertibleExpr makeCallExpr(ConvertibleExpr arg)
        throws ParseException;

    public ConvertibleExpr makeCallExpr(ConvertibleExpr[] argExprs,
                                        PrefixToNamespace prefixToNamespace,
                                        boolean continuable)
        throws ParseException {
	if (argExprs.length > 1)
	    throw new ParseException("expected zero or one argument");

	// A missing argument becomes the self axis, so the function acts on the context node.
	return makeCallExpr((argExprs.length == 0) ? 
            new SelfAxisExpr() : argExprs[0]);
    }
}
