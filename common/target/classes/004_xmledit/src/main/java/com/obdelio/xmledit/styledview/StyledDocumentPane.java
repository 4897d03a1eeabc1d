package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.gadget.RootGadget;
import com.obdelio.xmledit.view.DocumentPane;

/**
 * Document pane for {@link com.obdelio.xmledit.styledview.StyledDocument}s.
 */
public class StyledDocumentPane
    extends DocumentPane
{
    public StyledDocumentPane()
    {
    	super();
    	this.setToolTipEnabled(true);
        this.setFocusTraversalPolicy(StyledDocFocusTraversalPolicy.INSTANCE);
    }

    protected RootGadget createRootGadget()
    {
        return new StyledDocumentView(this);
    }

    /**
     * This <code>DocumentPane</code>'s <code>RootGadget</code>.
     *
     * @return a {@link StyledDocumentView}.
     */
    public StyledDocumentView getStyledDocumentView()
    {
        // Holds only as long as createRootGadget returns a StyledDocumentView.
        return (StyledDocumentView) root;
    }
}
