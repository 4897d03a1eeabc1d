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
    extends CollapsibleDivision
    implements StyledElementViewPart
{
    private StyledElementView	view;
    private byte		role;

    public CollapsibleDivisionVP(Style style, StyledElementView view, int role)
    {
        super(style);
        this.view = view;
        // Narrowed to a byte: only role values from -128 to 127 survive the cast.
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
     * This part holds nothing that needs releasing when the view is detached.
     */
    public void detachingViewFromModel(Document doc, int nodeListenerIdent)
    {
    }

    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("CollapsibleDivisionVP_");
        buffer.append(view.getElement());
        return buffer.toString();
    }

    /**
     * The collapsed state is changed first, so updateState reads the new state.
     */
    public void setCollapsed(boolean collapsed)
    {
        super.setCollapsed(collapsed);

        // Finds the listener id under which this view is registered, so that getGadgets returns
        // the gadgets of this view and not those of another view of the same model.
        int nodeListenerId = view.getModel().indexOfDocumentListenerData(view);

        GadgetListImpl gadgetList = new GadgetListImpl();
        view.getGadgets(gadgetList, nodeListenerId);

        int size = gadgetList.size;
        Gadget[] gadgets = gadgetList.list;

        for (int i = 0; i < size; ++i) {
            updateToggleCollapsed(gadgets[i]);
        }
    }

    // Updates the ToggleCollapsed gadgets of the start and end labels of
    // this view, searching them recursively in the containers of this view.

    private void updateToggleCollapsed(Gadget gadget)
    {
        // Only parts of this same view are searched; a gadget of another view, or one that is not
        // a view part, ends the descent, so the containers of nested views are never entered.
        if (!(gadget instanceof StyledElementViewPart)) {
            return;
        }

        StyledElementViewPart vp = (StyledElementViewPart) gadget;
        if (vp.getView() != view) {
            return;
        }

        // A ToggleCollapsed is a leaf here: its children, if any, are not searched.
        if (gadget instanceof ToggleCollapsed) {
            switch (vp.getRole()) {
            // Roles 2 and 4 are the ones ContainerViewBase.initView gives to start and end labels.
            case 2:
            case 4:
                ((ToggleCollapsed) gadget).updateState(this);
                gadget.repaint(false);
                break;
            }
        } else if (gadget instanceof GadgetContainer) {
            GadgetContainer container  = (GadgetContainer) gadget;
            Gadget[] children = container.getChildren();

            for (int i = 0; i < children.length; ++i) {
                updateToggleCollapsed(children[i]);
            }
        }
    }
}
