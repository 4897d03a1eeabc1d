package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.ProcessingInstruction;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The RELAX NG schema named by an <code>&lt;?xml-model href="..."?&gt;</code> processing
 * instruction of a document (pseudo-attributes href, type, schematypens, charset).
 */
public final class RelaxngInfo implements RelaxngSyntax
{
    private static final String RELAXNG_NS = "http://relaxng.org/ns/structure/1.0";

    public URL url;
    /**
     * Name of the schema in a cache of document types; the PI gives none.
     */
    public String name;
    public int syntax;
    public String encoding;

    /**
     * Returns the first xml-model processing instruction of the document (before its root
     * element) naming a RELAX NG schema, or null.
     */
    public static ProcessingInstruction findPI(Document doc)
    {
        for (Node child = doc.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof ProcessingInstruction &&
                "xml-model".equals(((ProcessingInstruction) child).getTarget()) &&
                syntax(((ProcessingInstruction) child).getPseudoAttributes()) != UNKNOWN_SYNTAX)
                return (ProcessingInstruction) child;
        }
        return null;
    }

    /**
     * Fills <code>info</code> from the processing instruction; href is resolved against
     * <code>base</code>.
     *
     * @return false if the instruction does not name a RELAX NG schema
     */
    public static boolean parsePI(ProcessingInstruction pi, URL base, RelaxngInfo info)
    {
        String[] pairs = pi.getPseudoAttributes();
        int syntax = syntax(pairs);
        String href = get(pairs, "href");
        if (syntax == UNKNOWN_SYNTAX || href == null)
            return false;

        try {
            info.url = (base == null) ? new URL(href) : new URL(base, href);
        } catch (MalformedURLException e) {
            return false;
        }
        info.name = null;
        info.syntax = syntax;
        info.encoding = get(pairs, "charset");
        return true;
    }

    private static int syntax(String[] pairs)
    {
        String href = get(pairs, "href");
        if (href == null)
            return UNKNOWN_SYNTAX;
        String type = get(pairs, "type");
        if ("application/relax-ng-compact-syntax".equals(type) ||
            (type == null && href.endsWith(".rnc")))
            return COMPACT_SYNTAX;
        if (RELAXNG_NS.equals(get(pairs, "schematypens")) ||
            (type == null && href.endsWith(".rng")))
            return XML_SYNTAX;
        return UNKNOWN_SYNTAX;
    }

    private static String get(String[] pairs, String name)
    {
        for (int i = 0; pairs != null && i < pairs.length; i += 2) {
            if (pairs[i].equals(name))
                return pairs[i+1];
        }
        return null;
    }
}
