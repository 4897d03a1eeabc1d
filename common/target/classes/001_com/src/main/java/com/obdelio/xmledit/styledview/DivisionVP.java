package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.ElementView;
import com.obdelio.xmledit.SubelementView;
import com.obdelio.xmledit.styledgadget.Division;
import com.obdelio.xmledit.styledgadget.Style;

/**
 * A <code>StyledElementViewPart</code> built using the 
 * {@link com.obdelio.xmledit.styledgadget.Division Division} gadget.
 */
public class DivisionVP
    extends Division implements StyledElementViewPart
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
     * Creates a Division to be used by a
     * {@link StyledElementView StyledElementView}.
     *
     * @param style a Style object
     *
     * @param view StyledElementView from which this StyledElementViewPart is 
     * created
     *
     * @param role role of the StyledElementViewPart
     */
    public DivisionVP(Style style, StyledElementView view, int role)
    {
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
        // Widens the stored byte back to int.
        return role;
    }
}
