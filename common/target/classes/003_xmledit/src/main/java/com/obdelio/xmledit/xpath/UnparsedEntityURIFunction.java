package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.XNode;

class UnparsedEntityURIFunction extends Function1
{
    ConvertibleExpr makeCallExpr (ConvertibleExpr expr0)
        throws ParseException
    {
        // The argument is still converted so its conversion errors surface at parse time, but it
        // is never evaluated.
        expr0.makeStringExpr ();

        return new ConvertibleStringExpr () {
                public String eval (XNode node, ExprContext context)
                    throws EvalException
                {
                    // The result is always the empty string.
                    return "";
                }
            };
    }
}
