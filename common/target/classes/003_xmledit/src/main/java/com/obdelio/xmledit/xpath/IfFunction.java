package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;

class IfFunction implements Function{

    public ConvertibleExpr makeCallExpr(ConvertibleExpr[] argExprs, 
                                        PrefixToNamespace prefixToNamespace,
                                        boolean continuable)
        throws ParseException {
	// Needs an odd count of at least 3: test/value pairs followed by one default value.
	if (argExprs.length % 2 == 0 || argExprs.length < 3)
            throw new ParseException("expected an even number, at least 3, arguments");
	
	// Examples: 3 arguments give 1 pair plus a default; 5 arguments give 2 pairs plus a default.
	int count = argExprs.length / 2;
	final BooleanExpr[] test = new BooleanExpr[count];
	final VariantExpr[] ifTrue = new VariantExpr[count];
    
	for (int i = 0; i < count; i++) {
	    test[i] = argExprs[2*i].makeBooleanExpr();
	    ifTrue[i] = argExprs[2*i+1].makeVariantExpr();
	}

	final ConvertibleVariantExpr ifFalse = 
	    argExprs[argExprs.length-1].makeVariantExpr();

	return new ConvertibleVariantExpr() {
		public Variant eval(XNode context, ExprContext exprContext) 
		    throws EvalException {

                // Tests run in order; the first true test wins, and later arguments are not
                // evaluated.
                for (int i = 0; i < test.length; i++) {
                    if (test[i].eval(context, exprContext))
                        return ifTrue[i].eval(context, exprContext);
                }

		return ifFalse.eval(context, exprContext);
	    }
	};    
    }
}
