package com.obdelio.xmledit.styledview;

import javax.swing.LayoutFocusTraversalPolicy;

/**
 * Moves the focus among the components embedded in a {@link StyledDocumentPane} in the order of
 * their positions.
 */
public final class StyledDocFocusTraversalPolicy extends LayoutFocusTraversalPolicy
{
    public static final StyledDocFocusTraversalPolicy INSTANCE =
        new StyledDocFocusTraversalPolicy();

    private StyledDocFocusTraversalPolicy()
    {
    }
}
