/*
 * A comment node that keeps its text in TextNode; copy builds a new Comment from the whole chars
 * array.
 */
package com.obdelio.xmledit.doc;

/**
 * A comment (node type 1).
 */
public final class Comment extends TextNode
{
    public Comment()
    {
        super("");
    }

    public Comment(String text)
    {
        super(text);
    }

    public Comment(char[] chars, int offset, int length)
    {
        super(chars, offset, length);
    }

    public Node copy()
    {
        return new Comment(chars, 0, chars.length);
    }

    public int getNodeType()
    {
        return COMMENT;
    }
}
