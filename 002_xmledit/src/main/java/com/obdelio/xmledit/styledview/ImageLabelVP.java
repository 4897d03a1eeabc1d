/*
 * Ties an image label gadget to the styled element view it belongs to, so view code can reach the
 * owning view and the part's role from the gadget; all three view getters return the same object.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.styledgadget.ImageLabel;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

import java.awt.Image;

/**
 * An image, part of a styled element view.
 */
public class ImageLabelVP extends ImageLabel implements StyledElementViewPart
{
    private StyledElementView view;
    private byte role;

    public ImageLabelVP(Style style, Image image, StyledElementView view, int role)
    {
        super(style, image);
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
        return "ImageLabelVP_" + view.getElement();
    }
}
