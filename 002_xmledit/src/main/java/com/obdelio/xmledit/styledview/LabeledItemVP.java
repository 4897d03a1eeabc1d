/*
 * Ties an item with start and end labels to the styled element view it belongs to, so view code
 * can reach the owning view and the part's role from the gadget; all three view getters return the
 * same object.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.styledgadget.LabeledItem;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

/**
 * An item with its start and end labels, part of a styled element view.
 */
public class LabeledItemVP extends LabeledItem implements StyledElementViewPart
{
    private StyledElementView view;
    private byte role;

    public LabeledItemVP(Style style, StyledElementView view, int role)
    {
        super(style);
        this.view = view;
        // Stored as a byte, so only roles from -128 to 127 keep their value.
        this.role = (byte) role;
    }

    public NodeView getView()
    {
        return view;
    }

    public ElementView getElementView()
    {
        return view;
    }

    public StyledElementView getStyledElementView()
    {
        return view;
    }

    public int getRole()
    {
        return role;
    }

    /**
     * Holds no model state, so detaching needs no work.
     */
    public void detachingViewFromModel(Document document, int viewIndex)
    {
    }

    public String toString()
    {
        // Gives the class name followed by the view's element.
        return "LabeledItemVP_" + view.getElement();
    }
}
