package com.obdelio.xmledit.doctype;

/**
 * The {@link Item} of a comment child node.
 */
public final class CommentItem implements Item
{
    public static final CommentItem INSTANCE = new CommentItem();

    private CommentItem()
    {
    }
}
