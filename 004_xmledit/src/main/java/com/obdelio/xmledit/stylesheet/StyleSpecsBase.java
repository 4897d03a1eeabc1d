package com.obdelio.xmledit.stylesheet;

import com.obdelio.xmledit.doc.Comment;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.ProcessingInstruction;

/**
 * A {@link StyleSpecs} which gives no style spec, to be extended.
 */
public class StyleSpecsBase implements StyleSpecs
{
    public int findStyleSpec(Element element, StyleSpec[] specs)
    {
        return 0;
    }

    public int findStyleSpec(Comment comment, StyleSpec spec)
    {
        return 0;
    }

    public int findStyleSpec(ProcessingInstruction pi, StyleSpec spec)
    {
        return 0;
    }
}
