/*
 * Factory base for value-editor controls whose view is an enhanced field. createGadget builds the
 * view through the inherited factory, then makes it stretch horizontally when its renderer has no
 * fixed column count. The two create methods choose the enhanced-field view classes for registered
 * and unregistered editors.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.xmlutil.Name;

/**
 * Base class for "enhanced field" controls such as {@link DatePicker}.
 */
public abstract class EnhancedField extends ValueEditorFactory {
    // ---
    // public methods of superclass

    public Gadget createGadget(StyledElementView parent, 
                               int elementType,
                               Style gadgetStyle,
                               StyleValue[] parameters,
                               StyledViewFactory factory) {
        ValueEditorVP vp = (ValueEditorVP)
            super.createGadget(parent, elementType, gadgetStyle, parameters, factory);

        // The renderer is cast to EnhancedFieldRenderer, so subclasses must create that kind of
        // renderer; columns of zero or less means the width is not fixed.
        if (vp != null && ((EnhancedFieldRenderer) vp.getRenderer()).columns <= 0) {
            vp.setXStretchable(true);
        }

        return vp;
    }

    // ---
    // methods of superclass

    protected ValueEditorVP createRegisteredValueEditorVP(Style style, 
                                                          StyledElementView parent,
                                                          int elementType,
                                                          ValueEditorRenderer renderer,
                                                          Name gadgetElementName) {
        // Registered editors get the registered variant of the enhanced-field view.
        return new RegisteredEnhancedFieldVP(
            style, parent, elementType, renderer, gadgetElementName);
    }

    protected ValueEditorVP createValueEditorVP(Style style, 
                                                StyledElementView parent,
                                                int elementType,
                                                ValueEditorRenderer renderer,
                                                Name gadgetElementName) {
        return new EnhancedFieldVP(
            style, parent, elementType, renderer, gadgetElementName);
    }
}
