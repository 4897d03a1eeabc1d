package com.obdelio.xmledit;

/**
 * A gadget that implements this interface is a part of a larger object,
 * a sub-element view.
 */
public interface SubelementViewPart
{
    /**
     * The sub-element view this gadget is one part of.
     */
    SubelementView getView();
}
