package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.ElementView;
import com.obdelio.xmledit.SubelementView;
import com.obdelio.xmledit.styledgadget.Paragraph;
import com.obdelio.xmledit.styledgadget.Style;

/**
 * A paragraph which is part of a styled element view.
 */
public class ParagraphVP
    extends Paragraph
    implements StyledElementViewPart
{
    /**
     * Role is stored as a byte. The ROLE_ values 1 to 4 fit in it.
     */
    private StyledElementView view;
    private byte role;

    /**
     * The paragraph belongs to view, and role tells what it holds for that view.
     */
    public ParagraphVP(Style style, StyledElementView view, int role)
    {
        super(style);
        this.view = view;
        this.role = (byte) role;
    }

    // >>> Subelement

    public SubelementView getView()
    {
	return view;
    }

    // >>> ElementViewPart

    public ElementView getElementView()
    {
	return view;
    }

    // >>> StyledElementViewPart

    public StyledElementView getStyledElementView()
    {
	return view;
    }

    public int getRole()
    {
	return role;
    }
}
