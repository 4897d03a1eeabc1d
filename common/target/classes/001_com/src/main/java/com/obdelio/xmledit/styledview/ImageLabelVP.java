package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.ElementView;
import com.obdelio.xmledit.SubelementView;
import com.obdelio.xmledit.styledgadget.ImageLabel;
import com.obdelio.xmledit.styledgadget.Style;

import java.awt.Image;

/**
 * A <code>StyledElementViewPart</code> built using the 
 * {@link com.obdelio.xmledit.styledgadget.ImageLabel ImageLabel} gadget.
 */
public class ImageLabelVP
    extends ImageLabel implements StyledElementViewPart
{
    /**
     * The StyledElementView from which this StyledElementViewPart is 
     * created.
     */
    private StyledElementView view;
    
    /**
     * The role of this StyledElementViewPart.
     */
    private byte role;

    /**
     * Creates a <code>StyledElementViewPart</code> containing a single 
     * <code>image</code>.
     *
     * @param style a style object
     *
     * @param theImage an AWT Image object
     *
     * @param view the <code>StyledElementView</code> with which this
     * <code>StyledElementViewPart</code> is associated
     *
     * @param role role of the <code>StyledElementViewPart</code>
     */
    public ImageLabelVP(Style style, Image theImage, 
                        StyledElementView view, int role)
    {
	// The image goes to ImageLabel. This class adds only the view and the role.
	super(style, theImage);

        this.view = view;
        // Stored as a byte, so roles outside -128 to 127 wrap. E.g. 200 comes back from getRole()
        // as -56.
        this.role = (byte) role;
    }
    
    // ------------------------------------------------------------
    // SubelementView 
    // ------------------------------------------------------------

    /**
     * The StyledElementViewPart interface callback method.
     */
    public SubelementView getView()
    {
        // getView(), getElementView() and getStyledElementView() all return the same view that was
        // passed to the constructor.
        return view;
    }

    // ------------------------------------------------------------
    // StyledElementViewPart 
    // ------------------------------------------------------------

    /**
     * The StyledElementViewPart interface callback method.
     */
    public ElementView getElementView()
    {
        return view;
    }

    /**
     * The StyledElementViewPart interface callback method.
     */
    public StyledElementView getStyledElementView()
    {
        return view;
    }

    /**
     * The StyledElementViewPart interface callback method.
     */
    public int getRole()
    {
        return role;
    }
}
