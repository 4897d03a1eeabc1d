/*
 * A character-data node reporting type TEXT; the no-argument form starts with empty text.
 */
package com.obdelio.xmledit.doc;

/**
 * A text node (node type 0).
 */
public final class Text extends TextNode
{
    public Text()
    {
        super("");
    }

    public Text(String text)
    {
        super(text);
    }

    public Text(char[] chars, int offset, int length)
    {
        super(chars, offset, length);
    }

    public Node copy()
    {
        // The full-length constructor copies the array, so the copy shares no characters with this
        // node.
        return new Text(chars, 0, chars.length);
    }

    public int getNodeType()
    {
        return TEXT;
    }
}
