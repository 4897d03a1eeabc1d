/*
 * Validates a document against the patterns of one phase and writes the phase back as Schematron
 * markup. validate pushes the phase's own let variables and evaluates each pattern's let variables
 * once against the document. It then visits the document node, its children and, recursively, each
 * element's attributes and children in document order. At every visited node each pattern is tried
 * in turn with its variable map pushed, and within a pattern only the first rule whose context
 * matches is applied. Diagnostics from failing assertions accumulate in the caller's list.
 */
package com.obdelio.xmledit.schematron;

import com.obdelio.xmledit.doc.Attribute;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.util.LinearHashtable;
import com.obdelio.xmledit.xmlutil.XMLUtil;
import com.obdelio.xmledit.xpath.EvalException;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Enumeration;

final class Phase
{
    public final String id;
    public final LetVariable[] letVariables;
    public final Pattern[] patterns;

    public Phase(String id, LetVariable[] letVariables, Pattern[] patterns)
    {
        this.id = id;
        this.letVariables = letVariables;
        this.patterns = patterns;
    }

    public void validate(Document doc, ValidateExprContext vctx,
                         ArrayList diagnostics)
        throws EvalException
    {
        if (letVariables.length > 0) {
            // These stay pushed for the rest of validation; this method never pops them.
            vctx.pushVariables(letVariables, doc);
        }

        // Evaluate the let variables of each pattern once, against the
        // document.
        LinearHashtable[] patternMaps = new LinearHashtable[patterns.length];

        for (int i = 0; i < patterns.length; ++i) {
            Pattern pattern = patterns[i];
            LinearHashtable map = null;

            // Pushing evaluates the variables and returns their map; the immediate pop removes
            // them again. Only the map is kept, so later pushes reuse these values instead of
            // evaluating per node. A null entry marks a pattern without variables.
            if (pattern.letVariables.length > 0) {
                map = vctx.pushVariables(pattern.letVariables, doc);
                vctx.popVariables();
            }

            patternMaps[i] = map;
        }

        // Apply rules to the document node, pattern by pattern. In each
        // pattern, only the first matching rule is applied.

        for (int i = 0; i < patterns.length; ++i) {
            Rule[] rules = patterns[i].rules;
            LinearHashtable patternMap = patternMaps[i];

            if (patternMap != null) {
                vctx.pushVariables(patternMap);
            }

            for (int j = 0; j < rules.length; ++j) {
                // apply returns true when the rule's context matched, whether or not its
                // assertions held, and that ends the search in this pattern. Example: with rules
                // R1 and R2, a node matched by R1 is never checked by R2 in the same pattern, yet
                // later patterns still see it.
                if (rules[j].apply(doc, vctx, diagnostics)) {
                    break;
                }
            }

            // Popping right after each pattern keeps one pattern's variables from leaking into the
            // next.
            if (patternMap != null) {
                vctx.popVariables();
            }
        }

        // Apply rules to the children of the document; descend into
        // elements.

        for (Node child = doc.getFirstChild(); child != null;
                 child = child.getNextSibling()) {
            boolean apply = false;
            boolean descend = false;

            // Only elements, comments and processing instructions get rules; other child types are
            // skipped, and only elements are descended into.
            switch (child.getNodeType()) {
            case Node.ELEMENT:
                descend = apply = true;
                break;

            case Node.COMMENT:
            case Node.PROCESSING_INSTRUCTION:
                apply = true;
                break;
            }

            if (apply) {
                for (int i = 0; i < patterns.length; ++i) {
                    Rule[] rules = patterns[i].rules;
                    LinearHashtable patternMap = patternMaps[i];

                    if (patternMap != null) {
                        vctx.pushVariables(patternMap);
                    }

                    for (int j = 0; j < rules.length; ++j) {
                        if (rules[j].apply(child, vctx, diagnostics)) {
                            break;
                        }
                    }

                    if (patternMap != null) {
                        vctx.popVariables();
                    }
                }

                if (descend) {
                    // Recursion happens after the element itself was checked, so a parent's
                    // diagnostics precede its descendants' in the list.
                    validate((Element) child, vctx, patternMaps, diagnostics);
                }
            }
        }
    }

    /**
     * Same per-node logic as the document-level loop, applied below an element; patternMaps is
     * indexed like patterns and reused unchanged at every depth.
     */
    private void validate(Element elem, ValidateExprContext vctx,
                          LinearHashtable[] patternMaps, ArrayList diagnostics)
        throws EvalException
    {
        // Attributes of this element first.

        for (Enumeration e = elem.getAttributes(); e.hasMoreElements(); ) {
            // Attributes are checked before child nodes, so an element's attribute diagnostics
            // come before those of its content.
            Attribute attr = (Attribute) e.nextElement();

            for (int i = 0; i < patterns.length; ++i) {
                Rule[] rules = patterns[i].rules;
                LinearHashtable patternMap = patternMaps[i];

                if (patternMap != null) {
                    vctx.pushVariables(patternMap);
                }

                for (int j = 0; j < rules.length; ++j) {
                    if (rules[j].apply(attr, vctx, diagnostics)) {
                        break;
                    }
                }

                if (patternMap != null) {
                    vctx.popVariables();
                }
            }
        }

        // Then the children of this element; descend into elements.

        for (Node child = elem.getFirstChild(); child != null;
                 child = child.getNextSibling()) {
            boolean apply = false;
            boolean descend = false;

            switch (child.getNodeType()) {
            case Node.ELEMENT:
                descend = apply = true;
                break;

            case Node.COMMENT:
            case Node.PROCESSING_INSTRUCTION:
                apply = true;
                break;
            }

            if (apply) {
                for (int i = 0; i < patterns.length; ++i) {
                    Rule[] rules = patterns[i].rules;
                    LinearHashtable patternMap = patternMaps[i];

                    if (patternMap != null) {
                        vctx.pushVariables(patternMap);
                    }

                    for (int j = 0; j < rules.length; ++j) {
                        if (rules[j].apply(child, vctx, diagnostics)) {
                            break;
                        }
                    }

                    if (patternMap != null) {
                        vctx.popVariables();
                    }
                }

                if (descend) {
                    validate((Element) child, vctx, patternMaps, diagnostics);
                }
            }
        }
    }

    public void writeXML(Writer out, int indent)
        throws IOException
    {
        KeySpec.writeIndent(out, indent);
        out.write("<sch:phase id=");
        out.write(XMLUtil.quoteXML(id));
        out.write(">\n");

        // Let variables are followed by a blank line only when present, as in Pattern and Rule
        // output.
        if (letVariables.length > 0) {
            for (int i = 0; i < letVariables.length; ++i) {
                letVariables[i].writeXML(out, indent + 2);
            }

            out.write('\n');
        }

        for (int i = 0; i < patterns.length; ++i) {
            // Patterns are referenced only by id through sch:active elements; their bodies are not
            // written here.
            writeActive(patterns[i].id, out, indent + 2);
        }

        KeySpec.writeIndent(out, indent);
        out.write("</sch:phase>\n");
    }

    private void writeActive(String id, Writer out, int indent)
        throws IOException
    {
        KeySpec.writeIndent(out, indent);
        out.write("<sch:active pattern=");
        out.write(XMLUtil.quoteXML(id));
        out.write("/>\n");
    }
}
