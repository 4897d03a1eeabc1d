package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.styledgadget.ImageLabel;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.NodeView;
import com.obdelio.xmledit.view.TextNodeView;
import com.obdelio.xmledit.view.TextNodeViewPart;

import java.awt.Image;

/**
 * @undocumented
 */
public class ImageLabelTVP
    extends ImageLabel implements TextNodeViewPart
{
    /**
     * Tied to a text node view rather than to an element view, so this part carries no role.
     */
    private TextNodeView view;

    public ImageLabelTVP(Style style, Image image, TextNodeView view)
    {
        super(style, image);
        this.view = view;
    }

    public NodeView getView()
    {
        return view;
    }

    public TextNodeView getTextNodeView()
    {
        return view;
    }

    public String toString()
    {
        // Identified by the model of its text node view.
        return "ImageLabelTVP_"+ view.getModel();
    }
}
