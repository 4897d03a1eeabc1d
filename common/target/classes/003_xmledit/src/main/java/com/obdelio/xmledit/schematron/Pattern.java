package com.obdelio.xmledit.schematron;

import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.io.IOException;
import java.io.Writer;

/**
 * Rules are kept in declaration order, because during validation only the first rule that matches
 * a node is applied.
 */
final class Pattern
{
    public final String id; // Optional and may be null.
    public final LetVariable[] letVariables;
    public final Rule[] rules;

    public Pattern(String id, LetVariable[] letVariables, Rule[] rules)
    {
        this.id = id;
        this.letVariables = letVariables;
        this.rules = rules;
    }

    public void writeXML(Writer out, int indent)
        throws IOException
    {
        KeySpec.writeIndent(out, indent);

        out.write("<sch:pattern");

        if (id != null) {
            out.write(" id=");
            out.write(XMLUtil.quoteXML(id));
        }

        out.write(">\n");

        // A blank line follows the let variables only when there are any.
        if (letVariables.length > 0) {
            for (int i = 0; i < letVariables.length; ++i) {
                letVariables[i].writeXML(out, indent + 2);
            }

            out.write('\n');
        }

        for (int i = 0; i < rules.length; ++i) {
            // Rules are separated by single blank lines, with none before the first rule or after
            // the last.
            if (i > 0) {
                out.write('\n');
            }

            rules[i].writeXML(out, indent + 2);
        }

        KeySpec.writeIndent(out, indent);
        out.write("</sch:pattern>\n");
    }
}
