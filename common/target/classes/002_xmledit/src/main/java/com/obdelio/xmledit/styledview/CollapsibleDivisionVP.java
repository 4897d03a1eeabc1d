package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.styledgadget.CollapsibleDivision;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.ToggleCollapsed;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.GadgetListImpl;
import com.obdelio.xmledit.view.NodeView;

public class CollapsibleDivisionVP
    extends CollapsibleDivision implements StyledElementViewPart
{
    private StyledElementView view;
    /**
     * Stored as a byte, so a role outside -128..127 is truncated by the cast in the constructor.
     */
    private byte role;

    public CollapsibleDivisionVP(Style style, StyledElementView view, 
                                 int role)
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

    public void detachingViewFromModel(Document document, int position)
    {
        // Do nothing.
    }

    // ---------------------------------------------------------------------
    // Non-inherited stuff
    // ---------------------------------------------------------------------

    public String toString()
    {
        return "CollapsibleDivisionVP_"+ view.getElement();
    }

    @Override
    public void setCollapsed(boolean collapsed)
    {
        // The new state is applied first, so that ToggleCollapsed.updateState(this) below reads
        // it.
        super.setCollapsed(collapsed);

        // Update all ToggleCollapsed in our Gadget hierarchy.

        int position = view.getModel().indexOfDocumentListenerData(view);
        
        // Only the first size entries of list are valid.
        GadgetListImpl gadgets = new GadgetListImpl();
        view.getGadgets(gadgets, position);

        int n = gadgets.size;
        Gadget[] list = gadgets.list;
        for (int i = 0; i < n; ++i) {
            Gadget gadget = list[i];
            updateToggleCollapsed(gadget);
        }
    }

    private void updateToggleCollapsed(Gadget gadget)
    {
        if (!(gadget instanceof StyledElementViewPart))
            return;

        StyledElementViewPart vp = (StyledElementViewPart) gadget;

        NodeView view = vp.getView();
        // Descent is pruned at gadgets of other views, so toggles belonging to nested elements are
        // left alone.
        if (view != this.view) {
            // Once we stumble upon a gadget whose view is not this.view,
            // none of its children can possibly be rendering this.view.
            return;
        }

        if (gadget instanceof ToggleCollapsed) {
            // Only toggles built with role 2 or 4 are updated; these are the values ContainerView
            // passes for start and end labels. Either way, any ToggleCollapsed ends the search in
            // its branch.
            switch (vp.getRole()) {
            case 2:
            case 4:
                ToggleCollapsed toggleCollapsed = 
                    (ToggleCollapsed) gadget;
                toggleCollapsed.updateState(this);
                
                gadget.repaint();
                break;
            }

            // Stop searching.
            return;
        }

        if (gadget instanceof GadgetContainer) {
            GadgetContainer container = (GadgetContainer) gadget;

            Gadget[] children = container.getChildren();
            for (int i = 0; i < children.length; ++i) {
                Gadget child = children[i];
                updateToggleCollapsed(child);
            }
        }
    }
}
