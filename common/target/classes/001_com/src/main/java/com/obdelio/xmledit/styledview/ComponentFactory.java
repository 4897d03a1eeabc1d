package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.model.ElementModel;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Component;

/**
 * A factory interface that is used to create {@code java.awt.Component}s
 * embedded in styled views.<p>
 */
public interface ComponentFactory {
    
    /**
     * Creates a {@code Component} using the supplied parameters.
     * For an example, see the {@code AttrCheckBoxFactory}.
     * 
     * @param element The element for which the component is created.
     * @param style The style for the component.
     * @param parameters The parameters
     * @param viewFactory the view factory.
     * @return the component, or <code>null</code> if it cannot be created.
     */
    public Component createComponent(ElementModel element, Style style, 
            StyleValue[] parameters, StyledViewFactory viewFactory,
            boolean[] stretch);
    
}
