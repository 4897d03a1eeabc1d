/*
 * A ParagraphText built from a style and a plain string rather than a TextNode, tagged with the
 * StyledElementView that owns it and with its role in that view. All three view getters return
 * that same owner, typed as NodeView, ElementView or StyledElementView.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.styledgadget.ParagraphText;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

/**
 * Generated text flowing in a paragraph, part of a styled element view.
 */
public class ParagraphTextVP extends ParagraphText implements StyledElementViewPart
{
    private StyledElementView view;
    /**
     * The int given to the constructor is narrowed to a byte, which still holds the roles 1 to 4
     * listed by StyledElementViewPart.getRole.
     */
    private byte role;

    public ParagraphTextVP(Style style, String text, StyledElementView view, int role)
    {
        super(style, text);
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
     * The part keeps no state of its own to undo when its view is detached.
     */
    public void detachingViewFromModel(Document document, int viewIndex)
    {
    }

    public String toString()
    {
        // A fixed prefix followed by the element of the owning view.
        return "ParagraphTextVP_" + view.getElement();
    }
}
