package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.ElementView;
import com.obdelio.xmledit.SubelementView;
import com.obdelio.xmledit.styledgadget.LabeledItem;
import com.obdelio.xmledit.styledgadget.Style;

/**
 * A <code>StyledElementViewPart</code> built using the 
 * {@link com.obdelio.xmledit.styledgadget.LabeledItem LabeledItem} gadget.
 */
public class LabeledItemVP
    extends LabeledItem implements StyledElementViewPart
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
     * Creates a <code>StyledElementViewPart</code> based on a LabeledItem.
     *
     * @param style a style object
     *
     * @param view the <code>StyledElementView</code> with which this
     * <code>StyledElementViewPart</code> is associated
     *
     * @param role role of the <code>StyledElementViewPart</code>
     */
    public LabeledItemVP(Style style, StyledElementView view, int role)
    {
	// Stored after LabeledItem is set up. This class adds only the view and the role.
	super(style);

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
