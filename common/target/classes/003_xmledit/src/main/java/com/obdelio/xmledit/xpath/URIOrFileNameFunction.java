package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.util.FileUtil;

import java.net.URL;

/**
 * uri-or-file-name() XPath 1 function.
 */
class URIOrFileNameFunction extends Function1
{
    ConvertibleExpr makeCallExpr (ConvertibleExpr expr0)
        throws ParseException
    {
        final ConvertibleStringExpr stringExpr = expr0.makeStringExpr ();

        return new ConvertibleStringExpr () {
                public String eval (XNode node, ExprContext context)
                    throws EvalException
                {
                    String arg = ((StringExpr) stringExpr).eval (node, context);

                    // A null result means the argument was neither accepted as a URL nor found as
                    // a file or directory. That is an evaluation error, not "".
                    URL url = FileUtil.urlOrFile (arg, false, true);
                    if (url != null) {
                        return url.toExternalForm ();
                    } else {
                        throw new EvalException ("invalid argument to uri-or-file-name: '"+
                                                 arg+"' not an URL and not the name of an"+
                                                 " existing file or directory");
                    }
                }
            };
    }
}
