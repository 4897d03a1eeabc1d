package com.obdelio.xmledit.view;

/**
 * A gadget which displays (part of) a text node view.
 */
public interface TextNodeViewPart extends NodeViewPart
{
    public TextNodeView getTextNodeView();
}
