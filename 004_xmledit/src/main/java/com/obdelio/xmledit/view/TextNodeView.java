package com.obdelio.xmledit.view;

import com.obdelio.xmledit.doc.TextNode;

/**
 * The view of a text node (text, comment or processing instruction).
 */
public interface TextNodeView extends NodeView
{
    public TextNode getTextNode();

    /**
     * Appends to gadgetList the gadgets displaying the characters of the text node.
     */
    public void getTextGadgets(GadgetList gadgetList, int viewIndex);

    /**
     * Tells whether this view displays the control character c (e.g. '\n') when it is inserted.
     */
    public boolean acceptsControlChar(char c);

    /**
     * Called after c has been inserted at offset in the text node.
     */
    public void charInserted(char c, int offset);

    /**
     * Called after c has been deleted at offset in the text node.
     */
    public void charDeleted(char c, int offset);
}
