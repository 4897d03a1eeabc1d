package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Component;

/**
 * Creates the Swing component of content: component("class", arguments...).
 */
public interface ComponentFactory
{
    /**
     * @param stretch the factory sets stretch[0] and stretch[1] to make the component take the
     * available width and height
     */
    Component createComponent(Element element, Style style, StyleValue[] arguments,
                              StyledViewFactory viewFactory, boolean[] stretch);
}
