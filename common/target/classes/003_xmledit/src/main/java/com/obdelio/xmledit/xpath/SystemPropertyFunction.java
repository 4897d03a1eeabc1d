package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.version.Version;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;

/**
 * system-property() XPath 1 function.
 */
class SystemPropertyFunction extends Function1
{
    ConvertibleExpr makeCallExpr (ConvertibleExpr expr0)
        throws ParseException
    {
        final ConvertibleStringExpr stringExpr = expr0.makeStringExpr ();

        return new ConvertibleStringExpr () {
                public String eval (XNode node, ExprContext context)
                    throws EvalException
                {
                    String propName = ((StringExpr) stringExpr).eval (node, context);
                    // The name's prefix resolves against the context node's namespace map. A name
                    // that cannot be parsed yields "" rather than an error.
                    Name name = Name.parse (propName, true, node.namespacePrefixMap ());
                    if (name == null) return "";

                    String value = null;
                    Namespace ns = name.getNamespace ();
                    String local = name.getLocalPart ();

                    // Unprefixed names read JVM system properties, for example "user.home".
                    if (ns == Namespace.NONE) {
                        // Found in System.getProperties().
                        value = System.getProperty (local);
                    } else if (ns == Namespace.XSLT) {
                        // In the XSLT namespace only these fixed names are known. Any other name,
                        // or any other namespace, returns "".
                        if ("vendor".equals (local)) {
                            value = "ExampleSoft";
                        } else if ("vendor-url".equals (local)) {
                            value = "http://www.examplesoft.example/xmleditor/";
                        } else if ("version".equals (local)) {
                            value = "1.0";
                        } else if ("product-name".equals (local)) {
                            // Set on first use and kept in a static field for later calls.
                            if (productName == null) {
                                productName = "ExampleSoft XML Editor Professional Edition";
                            }
                            value = productName;
                        } else if ("product-version".equals (local)) {
                            value = Version.getVersionString ();
                        }
                    }

                    // A missing property is returned as "", never as null.
                    return (value != null) ? value : "";
                }
            };
    }

    private static String productName;
}
