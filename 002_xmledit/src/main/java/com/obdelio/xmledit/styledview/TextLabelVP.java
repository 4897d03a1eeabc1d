/*
 * A line of text styled as a TextLabel and tied to the StyledElementView that made it; getView
 * lets ViewBase tell it apart from the parts of other views.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.styledgadget.TextLabel;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

/**
 * A single line of generated text, part of a styled element view.
 */
public class TextLabelVP extends TextLabel implements StyledElementViewPart
{
    private StyledElementView view;
    private byte role;

    public TextLabelVP(Style style, String text, StyledElementView view, int role)
    {
        super(style, text);
        this.view = view;
        // The role is narrowed to a byte, so only roles from -128 to 127 come back unchanged from
        // getRole; 200, for example, comes back as -56.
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
     * There is nothing to do here, but ViewBase still calls this when the owning view detaches.
     */
    public void detachingViewFromModel(Document document, int viewIndex)
    {
    }

    public String toString()
    {
        return "TextLabelVP_" + view.getElement();
    }
}
