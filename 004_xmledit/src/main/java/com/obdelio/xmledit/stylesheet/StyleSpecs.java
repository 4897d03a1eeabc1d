package com.obdelio.xmledit.stylesheet;

import com.obdelio.xmledit.doc.Comment;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.ProcessingInstruction;

/**
 * Gives the style specs of nodes: a style sheet, or an intrinsic styler consulted before it.
 */
public interface StyleSpecs
{
    /**
     * Puts into specs[0] the style spec of element and into specs[1] and specs[2] those of its
     * ::before and ::after pseudo-elements. Returns a bit set: 1 when specs[0] was changed, 2 and
     * 4 when a ::before and an ::after with content were found.
     */
    int findStyleSpec(Element element, StyleSpec[] specs);

    /**
     * Puts into spec the style spec of comment. Returns 1 when spec was changed, 0 otherwise.
     */
    int findStyleSpec(Comment comment, StyleSpec spec);

    /**
     * Puts into spec the style spec of pi. Returns 1 when spec was changed, 0 otherwise.
     */
    int findStyleSpec(ProcessingInstruction pi, StyleSpec spec);
}
