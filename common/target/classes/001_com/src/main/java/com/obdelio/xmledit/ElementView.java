package com.obdelio.xmledit;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.model.ElementModel;

/**
 * Descriptor of an element and its subelements rendered as a rectangular area.
 */
public interface ElementView extends SubelementView {
    /**
     * Returns the ElementModel associated with this ElementView.
     */
    ElementModel getElement();

    /**
     * Notifies of a child SubelementView being added to this ElementView.
     */
    Gadget addChildViewGadgets(SubelementView childView, int offset);

    /**
     * Notifies of a child SubelementView being removed from this ElementView.
     */
    Gadget removeChildViewGadgets(SubelementView childView, int offset);
}
