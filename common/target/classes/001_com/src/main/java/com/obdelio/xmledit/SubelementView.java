package com.obdelio.xmledit;

import com.obdelio.xmledit.view.GadgetList;

import com.obdelio.xmledit.model.SubelementModel;

/**
 * Every sub-element view (e.g., text view) implements this interface.
 */
public interface SubelementView
{
    SubelementModel getModel();

    /**
     * Adds this view's gadgets for view viewIndex to gadgetList; callers clear it first.
     */
    void getGadgets(GadgetList gadgetList, int viewIndex);
}
