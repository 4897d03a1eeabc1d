package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.ElementView;
import com.obdelio.xmledit.SubelementView;
import com.obdelio.xmledit.doc.TextAccess;
import com.obdelio.xmledit.styledgadget.ParagraphText;
import com.obdelio.xmledit.styledgadget.Style;

/**
 * A <code>StyledElementViewPart</code> built using the
 * {@link com.obdelio.xmledit.styledgadget.ParagraphText ParagraphText} gadget.
 */
public class ParagraphTextVP
    extends ParagraphText implements StyledElementViewPart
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
     * Creates a paragraphText.
     *
     * @param style a Style object
     *
     * @param text the text
     *
     * @param view the <code>StyledElementView</code> with which this
     * <code>StyledElementViewPart</code> is associated
     *
     * @param role role of this <code>StyledElementViewPart</code>
     */
    public ParagraphTextVP(Style style, String text, 
                           StyledElementView view, int role)
    {
        // Wraps the string in a ParagraphText.Access, so both constructors end in the TextAccess
        // one and share its setup.
        this(style, new ParagraphText.Access(text), view, role);
    }

    /**
     * Creates a paragraphText from a {@link TextAccess TextAccess}.
     *
     * @param style a Style object
     *
     * @param text a <code>TextAccess</code>
     *
     * @param view the <code>StyledElementView</code> with which this
     * <code>StyledElementViewPart</code> is associated
     *
     * @param role role of this <code>StyledElementViewPart</code>
     */
    public ParagraphTextVP(Style style, TextAccess text, 
                           StyledElementView view, int role)
    {
        super(style, text);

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
