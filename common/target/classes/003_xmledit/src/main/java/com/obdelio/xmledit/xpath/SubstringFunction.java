package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;

class SubstringFunction implements Function
{
    public ConvertibleExpr makeCallExpr (ConvertibleExpr[] args,
                                         PrefixToNamespace prefixToNamespace,
                                         boolean restrict)
        throws ParseException
    {
        if (args.length < 2 || args.length > 3) {
            throw new ParseException ("expected 2 or 3 arguments");
        }

        final ConvertibleStringExpr stringExpr = args[0].makeStringExpr ();
        final ConvertibleNumberExpr startExpr = args[1].makeNumberExpr ();
        final ConvertibleNumberExpr lengthExpr = (args.length == 2) ?
            new NumberConstantExpr (Double.POSITIVE_INFINITY) :
            args[2].makeNumberExpr ();

        return new ConvertibleStringExpr () {
                public String eval (XNode node, ExprContext context)
                    throws EvalException
                {
                    return substring (((StringExpr) stringExpr).eval (node, context),
                                      ((NumberExpr) startExpr).eval (node, context),
                                      ((NumberExpr) lengthExpr).eval (node, context));
                }
            };
    }

    /**
     * Substring as defined by XPath 1.0.
     *
     * @param string non-null.
     * @param start start position, rounded here.
     * @param length number of characters, rounded here.
     * @return always non-null.
     */
    private static final String substring (String string,
                                           double start, double length)
    {
        // Rounds half up as floor(x + 0.5). Example: start 1.5 and length 2.6 give first 2 and end
        // 5, so "12345" yields "234". NaN fails every comparison and yields "".
        double first = Math.floor (start + 0.5);
        double end = first + Math.floor (length + 0.5);

        int length_ = string.length ();
        // p is the 1-based character position, and a surrogate pair advances it by one only.
        double p = 1;
        int p1 = -1;
        int p2 = -1;

        for (int i = 0; i < length_; ++i) {
            if (p >= first && p < end) {
                if (p1 < 0) {
                    p1 = i;
                }

                char ch = string.charAt (i);
                // A char in the D800-DBFF range takes the next char with it. p2 then points at
                // that second half, so the substring keeps the pair whole.
                if (isLowSurrogate (ch)) {
                    ++i;
                }
                p2 = i;
            } else {
                char ch = string.charAt (i);
                if (isLowSurrogate (ch)) {
                    ++i;
                }
            }

            ++p;
        }

        if (p1 >= 0) {
            return string.substring (p1, p2+1);
        } else {
            return "";
        }
    }

    private static final boolean isLowSurrogate (char ch)
    {
        return ((ch & 0xFC00) == 0xD800); 
    }
}
