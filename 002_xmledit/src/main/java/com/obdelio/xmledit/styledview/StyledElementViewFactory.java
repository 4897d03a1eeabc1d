package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.stylesheet.StyleValue;

/**
 * Creates the view of an element whose display is view("class", arguments...).
 */
public interface StyledElementViewFactory
{
    StyledElementView createStyledElementView(Element element, Style style,
                                              StyleValue[] arguments,
                                              StyledViewFactory viewFactory);
}
