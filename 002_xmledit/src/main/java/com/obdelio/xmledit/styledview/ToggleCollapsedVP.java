/*
 * A collapse toggle that is both a part of a StyledElementView and a gadget factory. An instance
 * made with no arguments serves as the factory, and createGadget returns a new toggle bound to the
 * requesting view and role. findCollapsibleDivision chooses the division that the toggle acts on.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.CollapsibleDivision;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.ToggleCollapsed;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

/**
 * The toggle of a collapsible view, part of its start or end label. Its factory is the content
 * function <code>gadget("com.obdelio.xmledit.styledview.ToggleCollapsedVP")</code>.
 */
public class ToggleCollapsedVP extends ToggleCollapsed
    implements StyledElementViewPart, GadgetFactory
{
    private StyledElementView view;
    private byte role;

    /**
     * Leaves view null and role 0, so an instance made this way is only fit to call createGadget,
     * which does not read these fields.
     */
    public ToggleCollapsedVP()
    {
    }

    public ToggleCollapsedVP(Style style, StyledElementView view, int role)
    {
        super(style);
        this.view = view;
        this.role = (byte) role;
    }

    public Gadget createGadget(StyledElementView view, int role, Style style,
                               StyleValue[] arguments, StyledViewFactory viewFactory)
    {
        // The arguments and viewFactory are ignored, and each call returns a new toggle.
        return new ToggleCollapsedVP(style, view, role);
    }

    /**
     * The labels of a collapsible table are beside its division, not inside it.
     */
    public CollapsibleDivision findCollapsibleDivision()
    {
        // For a CollapsibleTableView the division field is used directly, and any other view falls
        // back to the inherited search.
        return (view instanceof CollapsibleTableView) ? ((CollapsibleTableView) view).division
            : super.findCollapsibleDivision();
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

    public void detachingViewFromModel(Document document, int viewIndex)
    {
    }
}
