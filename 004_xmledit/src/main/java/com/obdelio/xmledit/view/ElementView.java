package com.obdelio.xmledit.view;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.gadget.Gadget;

/**
 * The view of an element.
 */
public interface ElementView extends NodeView
{
    public Element getElement();

    /**
     * Adds the gadgets of the view of a child node.
     *
     * @return the gadget to refresh, or null
     */
    public Gadget addChildViewGadgets(NodeView childView, int viewIndex);

    /**
     * Removes the gadgets of the view of a child node.
     *
     * @return the gadget to refresh, or null
     */
    public Gadget removeChildViewGadgets(NodeView childView, int viewIndex);
}
