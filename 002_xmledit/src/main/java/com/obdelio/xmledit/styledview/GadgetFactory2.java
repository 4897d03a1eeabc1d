package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.view.TextNodeView;

/**
 * Creates the gadget of a function of the content of a comment or processing instruction. The
 * gadget must implement {@link com.obdelio.xmledit.view.TextNodeViewPart}.
 */
public interface GadgetFactory2
{
    Gadget createGadget(TextNodeView view, Style style, StyleValue[] arguments,
                        StyledViewFactory viewFactory);
}
