package com.obdelio.xmledit.schematron;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.doctype.DiagnosticImpl;
import com.obdelio.xmledit.xmlutil.XMLUtil;
import com.obdelio.xmledit.xpath.EvalException;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

/**
 * One rule of a pattern. If its context pattern matches a node, all of its assertions are checked
 * against that node.
 */
final class Rule
{
    public final com.obdelio.xmledit.xpath.Pattern contextPattern;
    public final String contextString;
    public final LetVariable[] letVariables;
    public final Assertion[] assertions;

    public Rule(com.obdelio.xmledit.xpath.Pattern contextPattern, String contextString,
                LetVariable[] letVariables, Assertion[] assertions)
    {
        this.contextPattern = contextPattern;
        this.contextString = contextString;
        this.letVariables = letVariables;
        this.assertions = assertions;
    }

    public boolean apply(XNode context, ValidateExprContext vctx,
                         ArrayList diagnostics)
        throws EvalException
    {
        // The result reports only whether the context matched, not whether the assertions passed.
        boolean applied = contextPattern.matches(context, vctx);

        if (applied) {
            if (letVariables.length > 0) {
                // Rule variables are evaluated against each matching node, so they are recomputed
                // for every match.
                vctx.pushVariables(letVariables, context);
            }

            for (int i = 0; i < assertions.length; ++i) {
                Assertion assertion = assertions[i];

                if (!assertion.check(context, vctx)) {
                    // Find the element the diagnostic is attached to only
                    // when an assertion fails.

                    XNode target;

                    // Nodes of types 0, 1, 2 and 6 report against their parent, elements against
                    // themselves, and all other types against the document.
                    switch (context.type()) {
                    case 0:
                    case 1:
                    case 2:
                    case 6:
                        target = context.parent();
                        break;

                    case 4: // Element.
                        target = context;
                        break;

                    default:
                        target = context.document();
                        break;
                    }

                    Element targetElem;

                    // A diagnostic is attached to an element, so a document target is replaced by
                    // its root element.
                    if (target instanceof Document) {
                        targetElem = ((Document) target).getRootElement();
                    } else {
                        // The parent of a type 0, 1, 2 or 6 node must be an Element or a Document,
                        // or this cast fails.
                        targetElem = (Element) target;
                    }

                    // Formatted while the rule variables are still pushed, so the message can
                    // refer to them.
                    String message = assertion.message.format(context, vctx);
                    DiagnosticImpl d =
                        new DiagnosticImpl(targetElem,
                                           message, 2);
                    diagnostics.add(d);
                }
            }

            // Popped only when pushed, keeping the variable stack balanced.
            if (letVariables.length > 0) {
                vctx.popVariables();
            }
        }

        return applied;
    }

    public void writeXML(Writer out, int indent)
        throws IOException
    {
        KeySpec.writeIndent(out, indent);
        out.write("<sch:rule context=");
        out.write(XMLUtil.quoteXML(contextString));
        out.write(">\n");

        if (letVariables.length > 0) {
            for (int i = 0; i < letVariables.length; ++i) {
                letVariables[i].writeXML(out, indent + 2);
            }

            out.write('\n');
        }

        for (int i = 0; i < assertions.length; ++i) {
            assertions[i].writeXML(out, indent + 2);
        }

        KeySpec.writeIndent(out, indent);
        out.write("</sch:rule>\n");
    }
}
