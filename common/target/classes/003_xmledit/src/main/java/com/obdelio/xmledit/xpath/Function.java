package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.xmlutil.PrefixToNamespace;

/**
 * Builds the expression for one call from its parsed arguments; a wrong argument count throws
 * ParseException.
 */
interface Function {
    public ConvertibleExpr makeCallExpr(ConvertibleExpr[] argExprs,
                                        PrefixToNamespace prefixToNamespace,
                                        boolean continuable)
        throws ParseException;
}
