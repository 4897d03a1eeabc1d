package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.ViewFactory;

import java.awt.Container;

/**
 * A {@link DocumentView} whose views are made by a {@link StyledViewFactory}.
 */
public class StyledDocumentView extends DocumentView
{
    public StyledDocumentView(Container container)
    {
        super(container);
    }

    protected ViewFactory createViewFactory()
    {
        return new StyledViewFactory(this);
    }
}
