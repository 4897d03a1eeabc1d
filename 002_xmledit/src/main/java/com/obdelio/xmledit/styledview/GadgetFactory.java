package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.stylesheet.StyleValue;

/**
 * Creates the gadget of a function of the CSS content property, found by the name of the
 * function (e.g. image() gives com.obdelio.xmledit.form.Image) or given by gadget(). The gadget
 * must implement {@link StyledElementViewPart}.
 */
public interface GadgetFactory
{
    /**
     * Returns the gadget for the arguments of the function, null when they are invalid.
     *
     * @param role the role the gadget has in view (see StyledElementViewPart.getRole)
     */
    Gadget createGadget(StyledElementView view, int role, Style style, StyleValue[] arguments,
                        StyledViewFactory viewFactory);
}
