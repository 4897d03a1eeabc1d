/*
 * Represents a message as an ordered list of parts (literal text, the name of a node, and the
 * string value of an expression). It can either render the message for a context node or write it
 * back as Schematron markup. format stores msgURL as the evaluation context's default base URL,
 * then lets each part append to one shared StringBuffer in array order. writeXML walks the same
 * parts in the same order.
 */
package com.obdelio.xmledit.schematron;

import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.xmlutil.XMLUtil;
import com.obdelio.xmledit.xpath.EvalException;
import com.obdelio.xmledit.xpath.NodeSetExpr;
import com.obdelio.xmledit.xpath.StringExpr;

import java.io.IOException;
import java.io.Writer;
import java.net.URL;

final class Message
{
    /**
     * Parts in output order; both format and writeXML iterate from index 0 upward.
     */
    public final Part[] parts;
    public final URL msgURL;

    // -----------------------------------------------------------------------

    public interface Part
    {
        /**
         * Appends this part's rendering for the context node to buf; implementations append rather
         * than replace, since every part shares the buffer.
         */
        public void format(XNode context, ValidateExprContext vctx, StringBuffer buf)
            throws EvalException;

        public void writeXML(Writer out)
            throws IOException;
    }

    // -----------------------------------------------------------------------

    public static final class Text implements Part
    {
        public final String text;

        public Text(String text)
        {
            this.text = text;
        }

        public void format(XNode context, ValidateExprContext vctx, StringBuffer buf)
            throws EvalException
        {
            // Appended verbatim here; escaping is applied only when writing markup.
            buf.append(text);
        }

        public void writeXML(Writer out)
            throws IOException
        {
            out.write(XMLUtil.escapeXML(text));
        }
    }

    // -----------------------------------------------------------------------

    public static final class Name implements Part
    {
        public final NodeSetExpr pathExpr; // May be null.
        public final String pathString;

        public Name(NodeSetExpr pathExpr, String pathString)
        {
            this.pathExpr = pathExpr;
            this.pathString = pathString;
        }

        public void format(XNode context, ValidateExprContext vctx, StringBuffer buf)
            throws EvalException
        {
            com.obdelio.xmledit.xmlutil.Name name;

            // Without a path the context node's own name is used; otherwise only the first node
            // the path selects counts, and an empty selection gives null.
            if (pathExpr == null) {
                name = context.name();
            } else {
                XNode node = pathExpr.eval(context, vctx).next();
                name = (node == null) ? null : node.name(); // May be null.
            }

            // A null name adds nothing; prefixes always come from the context node's namespace
            // map, even when the name belongs to another selected node.
            buf.append((name == null) ? "" : name.format(true, context.namespacePrefixMap()));
        }

        public void writeXML(Writer out)
            throws IOException
        {
            out.write("<sch:name");

            // The path attribute is written only when a path string was recorded.
            if (pathString != null) {
                out.write(" path=");
                out.write(XMLUtil.quoteXML(pathString));
            }

            out.write("/>");
        }
    }

    // -----------------------------------------------------------------------

    public static final class ValueOf implements Part
    {
        public final StringExpr selectExpr;
        public final String selectString;

        public ValueOf(StringExpr selectExpr, String selectString)
        {
            this.selectExpr = selectExpr;
            this.selectString = selectString;
        }

        public void format(XNode context, ValidateExprContext vctx, StringBuffer buf)
            throws EvalException
        {
            String result = selectExpr.eval(context, vctx);
            buf.append(result);
        }

        public void writeXML(Writer out)
            throws IOException
        {
            out.write("<sch:value-of select=");
            out.write(XMLUtil.quoteXML(selectString));
            out.write("/>");
        }
    }

    // -----------------------------------------------------------------------

    public Message(Part[] parts, URL msgURL)
    {
        this.parts = parts;
        this.msgURL = msgURL;
    }

    public String format(XNode context, ValidateExprContext vctx)
        throws EvalException
    {
        StringBuffer buf = new StringBuffer();

        // Set before any part runs, so every part evaluates with this base URL; it is not
        // restored, so the context keeps it after format returns.
        vctx.defaultBaseURL = msgURL;

        for (int i = 0; i < parts.length; ++i) {
            parts[i].format(context, vctx, buf);
        }

        return buf.toString();
    }

    public void writeXML(Writer out)
        throws IOException
    {
        // The markup is each part's output concatenated with no separators.
        for (int i = 0; i < parts.length; ++i) {
            parts[i].writeXML(out);
        }
    }
}
