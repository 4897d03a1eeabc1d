package com.obdelio.xmledit.doctype;

/**
 * The {@link Item} of a text child node.
 */
public final class TextItem implements Item
{
    public static final TextItem INSTANCE = new TextItem();

    private TextItem()
    {
    }
}
