package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.ElementViewPart;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.Styled;

/**
 * A StyledElementViewPart always implements Styled.
 */
public interface StyledElementViewPart 
    extends ElementViewPart, Styled
{
    // >>> Styled

    void setStyle(Style style);

    // >>> StyledElementViewPart

    StyledElementView getStyledElementView();

    /**
     * Returns one of the ROLE_ constants. Start labels are skipped when ParagraphView looks for
     * where new child gadgets go.
     */
    int getRole();

    final static int ROLE_STANDARD_VIEW     = 1;
    final static int ROLE_START_LABEL       = 2;
    final static int ROLE_CUSTOM_VIEW       = 3;
    final static int ROLE_END_LABEL         = 4;
}
