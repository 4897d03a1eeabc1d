package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.TextNode;

/**
 * A position in a text node: a text node and an offset in it.
 */
public final class TextOffset
{
    public TextNode text;
    public int offset;

    public TextOffset()
    {
    }

    public TextOffset(TextNode text, int offset)
    {
        this.text = text;
        this.offset = offset;
    }

    public TextOffset copy()
    {
        return new TextOffset(text, offset);
    }
}
