package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.styledgadget.Division;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

/**
 * View part.
 */
public class DivisionVP extends Division implements StyledElementViewPart
{
    private StyledElementView view;
    /**
     * Stored as a byte, so a role outside -128..127 is truncated by the cast in the constructor.
     */
    private byte role;

    /**
     * Creates a DivisionVP for the Element view.
     */
    public DivisionVP(Style style, StyledElementView view, int role)
    {
        super(style);
        this.view = view;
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
     * There is nothing to unregister here, unlike ComponentBoxVP and CounterVP.
     */
    public void detachingViewFromModel(Document document, int position)
    {
        // Do nothing.
    }

    // ---------------------------------------------------------------------
    // Non-inherited stuff
    // ---------------------------------------------------------------------

    public String toString()
    {
        return "DivisionVP_"+ view.getElement();
    }
}
