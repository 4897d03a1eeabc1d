package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.TextNode;

/**
 * The <code>count</code> characters starting at <code>offset</code> in a text node.
 */
public final class TextRange
{
    public TextNode text;
    public int offset;
    public int count;
}
