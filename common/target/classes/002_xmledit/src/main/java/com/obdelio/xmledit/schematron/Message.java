package com.obdelio.xmledit.schematron;

import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.xmlutil.XMLUtil;
import com.obdelio.xmledit.xpath.EvalException;
import com.obdelio.xmledit.xpath.ExprContext;
import com.obdelio.xmledit.xpath.NodeSetExpr;
import com.obdelio.xmledit.xpath.StringExpr;

import java.io.IOException;
import java.io.Writer;

/**
 * Text of an assert or report: parts are concatenated in order. An empty parts array formats to
 * "".
 */
final class Message {
    /**
     * format() appends the evaluated text to buf; writeXML() writes the part back as schema
     * markup.
     */
    public interface Part {
        void format(XNode contextNode, ExprContext context,
                    StringBuffer buf) throws EvalException;
        void writeXML(Writer w) throws IOException;
    }
    
    public static final class Text implements Part {
        public Text(String text) {
            this.text = text;
        }
        
        public void format(XNode contextNode, ExprContext context,
                           StringBuffer buf) throws EvalException {
            buf.append(text);
        }

        public void writeXML(Writer w) throws IOException {
            // Escaped only when written as XML; format() appends the raw text.
            w.write(XMLUtil.escapeXML(text));
        }
        
        public final String text;
    }

    /**
     * A sch:name element: the qualified name of a node.
     */
    public static final class Name implements Part {
        public Name(NodeSetExpr pathExpr, String pathString) {
            this.pathExpr = pathExpr;
            this.pathString = pathString;
        }

        public void format(XNode contextNode, ExprContext context,
                           StringBuffer buf) throws EvalException {
            com.obdelio.xmledit.xmlutil.Name name;
            String s;

            // Without a path, this is the context node's own name. Otherwise it is the name of the
            // first node the path yields.
            if (pathExpr == null) {
                name = contextNode.name();
            } else {
                XNode node = pathExpr.eval(contextNode, context).next();
                name = (node == null) ? null : node.name();
            }

            // An empty selection or a node without a name gives "" rather than failing.
            if (name == null) {
                s = "";
            } else {
                // Prefixes come from the context node's prefix map, even when the name is that of
                // a selected node.
                s = name.format(true, contextNode.namespacePrefixMap());
            }

            buf.append(s);
        }

        public void writeXML(Writer w) throws IOException {
            w.write("<sch:name");
            // A null pathString means no path attribute, matching the null pathExpr case in
            // format().
            if (pathString != null) {
                w.write(" path="); w.write(XMLUtil.quoteXML(pathString));
            }
            w.write("/>");        
        }

        public final NodeSetExpr pathExpr;
        public final String pathString;
}
    
    /**
     * A sch:value-of element: the string value of selectExpr.
     */
    public static final class ValueOf implements Part {
        public ValueOf(StringExpr selectExpr, String selectString) {
            this.selectExpr = selectExpr;
            this.selectString = selectString;
        }

        public void format(XNode contextNode, ExprContext context,
                           StringBuffer buf) throws EvalException {
            String s = selectExpr.eval(contextNode, context);
            buf.append(s);
        }

        public void writeXML(Writer w) throws IOException {
            w.write("<sch:value-of select=");
            w.write(XMLUtil.quoteXML(selectString));
            w.write("/>");        
        }

        public final StringExpr selectExpr;
        public final String selectString;
    }

    /**
     * The array is kept as given. Assertion replaces a null or empty message with a default.
     */
    public Message(Part[] parts) {
        this.parts = parts;
    }
    
    public String format(XNode contextNode, ExprContext context)
        throws EvalException {
        
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < parts.length; ++i) {
            parts[i].format(contextNode, context, buf);
        }

        return buf.toString();
    }

    public void writeXML(Writer w) throws IOException {
        for (int i = 0; i < parts.length; ++i) {
            parts[i].writeXML(w);
        }
    }
    
    public final Part[] parts;
}
