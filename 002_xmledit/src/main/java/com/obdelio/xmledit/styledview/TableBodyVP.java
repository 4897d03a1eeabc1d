/*
 * A TableBody tagged with the StyledElementView that owns it and with its role: TableView passes 3
 * for a custom view, else 1. All three view getters return the same owner.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.styledgadget.TableBody;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

/**
 * A table which is part of a styled element view.
 */
public class TableBodyVP extends TableBody implements StyledElementViewPart
{
    private StyledElementView view;
    private byte role;

    public TableBodyVP(Style style, StyledElementView view, int role)
    {
        // Only the style reaches TableBody; TableView.initView sets the cell spacing afterwards.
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

    public void detachingViewFromModel(Document document, int viewIndex)
    {
    }

    public String toString()
    {
        // A fixed prefix followed by the element of the owning view.
        return "TableBodyVP_" + view.getElement();
    }
}
