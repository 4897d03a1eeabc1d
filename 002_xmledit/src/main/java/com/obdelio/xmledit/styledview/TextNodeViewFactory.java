package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.TextNodeView;

/**
 * Implemented by the styled views which create the views of their text children.
 */
public interface TextNodeViewFactory
{
    /**
     * Returns the view of text, or null for the default view.
     */
    TextNodeView createTextNodeView(Text text, Style style, StyledViewFactory viewFactory);
}
