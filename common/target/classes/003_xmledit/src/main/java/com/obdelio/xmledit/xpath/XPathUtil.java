package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.xmlutil.Name;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Entry points that parse an XPath string and evaluate it once against a node. Nothing is cached,
 * so each call parses the string again.
 */
public final class XPathUtil
{
    /*
     * eval() family
     */

    public static String evalAsString (String xpathString, XNode node0)
        throws ParseException, EvalException
    {
        // Prefixes in the expression resolve through node0's namespace map, so node0 is
        // dereferenced and must not be null.
        return evalAsString (xpathString, node0, null);
    }

    public static String evalAsString (String xpathString, XNode node0,
                                       final HashMap variables)
        throws ParseException, EvalException
    {
        return ExprParser.parseStringExpr (xpathString,
                                           node0.namespacePrefixMap (), true).
            eval (node0, createExprContext (variables));
    }

    /*
     * Variables are looked up by their local name in the given map.
     */
    private static ExprContext createExprContext (final HashMap variables) 
    {
        // With no map, the default context is used unchanged.
        return (variables == null) ? new ExprContextBase () :
            new ExprContextBase () {
                    public Variant getVariableValue (Name variableName, XNode currentNode)
                        throws EvalException
                    {
                        // The namespace is ignored, so $a:x and $b:x both read key "x". A missing
                        // key or a null value gives null, and a found value is wrapped anew on
                        // every lookup.
                        Object value = variables.get (variableName.getLocalPart ());
                        return (value == null) ? null : VariantBase.create (value);
                    }
                };
    }

    public static double evalAsNumber (String xpathString, XNode node0)
        throws ParseException, EvalException
    {
        return evalAsNumber (xpathString, node0, null);
    }

    public static double evalAsNumber (String xpathString, XNode node0,
                                       HashMap variables)
        throws ParseException, EvalException
    {
        return ExprParser.parseNumberExpr (xpathString,
                                           node0.namespacePrefixMap (), true).
            eval (node0, createExprContext (variables));
    }

    public static boolean evalAsBoolean (String xpathString, XNode node0)
        throws ParseException, EvalException
    {
        return evalAsBoolean (xpathString, node0, null);
    }

    public static boolean evalAsBoolean (String xpathString, XNode node0,
                                         HashMap variables)
        throws ParseException, EvalException
    {
        return ExprParser.parseBooleanExpr (xpathString,
                                            node0.namespacePrefixMap (), true).
            eval (node0, createExprContext (variables));
    }

    public static XNode[] evalAsNodeSet (String xpathString, XNode node0)
        throws ParseException, EvalException
    {
        return evalAsNodeSet (xpathString, node0, null);
    }

    public static XNode[] evalAsNodeSet (String xpathString, XNode node0,
                                         HashMap variables)
        throws ParseException, EvalException
    {
        NodeIterator iter =
            ExprParser.parseNodeSetExpr (xpathString,
                                         node0.namespacePrefixMap (), true).
            eval (node0, createExprContext (variables));

        // Drains the iterator fully. An empty node-set gives a zero-length array, never null.
        ArrayList nodes = new ArrayList ();

        XNode n;
        while ((n = iter.next ()) != null) {
            nodes.add (n);
        }

        XNode[] array = new XNode[nodes.size ()];
        nodes.toArray (array);
        return array;
    }

    public static Variant evalAsVariant (String xpathString, XNode node0)
        throws ParseException, EvalException
    {
        return evalAsVariant (xpathString, node0, null);
    }

    public static Variant evalAsVariant (String xpathString, XNode node0,
                                         HashMap variables)
        throws ParseException, EvalException
    {
        return ExprParser.parseVariantExpr (xpathString,
                                            node0.namespacePrefixMap (), true).
            eval (node0, createExprContext (variables));
    }

    /*
     * matches() family
     */

    public static boolean matches (XNode node, String xpathString)
        throws ParseException, EvalException
    {
        return matches (node, xpathString, null);
    }
    
    public static boolean matches (XNode node, String xpathString,
                                  HashMap variables)
        throws ParseException, EvalException
    {
        // The string is parsed as a pattern, not as an expression, and tested against node itself.
        return ExprParser.parsePattern (xpathString,
                                        node.namespacePrefixMap (), true).
            matches (node, createExprContext (variables));
    }
}
