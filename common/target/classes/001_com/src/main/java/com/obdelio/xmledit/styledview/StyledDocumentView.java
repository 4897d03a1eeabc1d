package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.DocumentView;
import com.obdelio.xmledit.ViewFactory;

import java.awt.Container;

public class StyledDocumentView
    extends DocumentView 
{
    public StyledDocumentView(Container panel)
    {
	super(panel);
    }

    /**
     * Views of this document come from a StyledViewFactory bound to it.
     */
    protected ViewFactory createViewFactory()
    {
	return new StyledViewFactory(this);
    }
}
