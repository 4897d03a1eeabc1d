/*
 * Shows a text node as one outline gadget labelled with the start of the node's text, and serves
 * as both the node's view and that gadget. It lists itself as its only gadget but lists no text
 * gadget, so no gadget shows the node's characters. Any inserted or deleted character just
 * refreshes the label.
 */
package com.obdelio.xmledit.view;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.TextNode;

/**
 * Shows a text node in short. It is its own TextNodeView and its only gadget.
 */
public class TextNodeOutline extends Outline implements TextNodeView, TextNodeViewPart
{
    private TextNode text;

    public TextNodeOutline(TextNode text, Outline.Settings settings)
    {
        super(settings);
        this.text = text;
    }

    protected String getLabel()
    {
        int length = text.getTextLength();
        // The min keeps substring in range: a 5-character text gives all 5 characters, while a
        // longer one is cut to MAX_LABEL_LENGTH + 1 characters.
        return text.getText().substring(0, Math.min(length, MAX_LABEL_LENGTH + 1));
    }

    public Node getModel()
    {
        return text;
    }

    public TextNode getTextNode()
    {
        return text;
    }

    public void getGadgets(GadgetList gadgetList, int viewIndex)
    {
        gadgetList.appendGadget(this);
    }

    /**
     * No gadget shows the characters themselves.
     */
    public void getTextGadgets(GadgetList gadgetList, int viewIndex)
    {
    }

    public void detachingFromModel(Document document, int viewIndex)
    {
    }

    public NodeView getView()
    {
        return this;
    }

    public TextNodeView getTextNodeView()
    {
        return this;
    }

    public boolean acceptsControlChar(char c)
    {
        return false;
    }

    public void charInserted(char c, int offset)
    {
        refresh();
    }

    public void charDeleted(char c, int offset)
    {
        refresh();
    }
}
