package com.obdelio.xmledit.view;

/**
 * A gadget which displays (part of) a node view.
 */
public interface NodeViewPart
{
    public NodeView getView();
}
