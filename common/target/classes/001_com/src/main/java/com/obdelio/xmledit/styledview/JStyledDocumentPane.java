package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.gadget.RootGadget;
import com.obdelio.xmledit.JDocumentPane;

/**
 * A specialized JDocumentPane for displaying and editing styled 
 * XML documents.
 */
public class JStyledDocumentPane
    extends JDocumentPane
{
    // -----------------------------------------------------------------------
    // JDocumentPane 
    // -----------------------------------------------------------------------

    /**
     * Creates a <code>StyledDocumentView</code>, the root gadget of this
     * pane.
     * <p>
     * Subclasses may override this method and return a 
     * specialized <code>StyledDocumentView</code>.
     *
     * @see StyledDocumentView#StyledDocumentView(JStyledDocumentPane)
     */
    protected RootGadget createRootGadget()
    {
        return new StyledDocumentView(this);
    }

    // -----------------------------------------------------------------------
    // JStyledDocumentPane 
    // -----------------------------------------------------------------------

    /**
     * Returns the StyledViewFactory associated with this 
     * <code>JStyledDocumentPane</code>.
     */
    public StyledViewFactory getStyledViewFactory()
    {
        // The cast requires the pane's view factory to be a StyledViewFactory. Any other factory
        // makes this throw ClassCastException.
        return (StyledViewFactory) getViewFactory();
    }
}
