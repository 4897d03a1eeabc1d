package com.obdelio.xmledit.form;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.xmlutil.Name;

/**
 * The pick value chosen by a subclass constructor decides which kind of value every renderer it
 * creates will edit.
 */
public abstract class DatePickerBase
    extends EnhancedField implements DatePickerConstants {
    // ---
    // protected methods of superclass

    protected String[] getParameterNames() {
        return PARAMETER_NAMES;
    }

    protected ValueEditorRenderer createRenderer(StyleValue[] parameters,
                                                 Style gadgetStyle,
                                                 StyledViewFactory factory, 
                                                 Element formattingContext,
                                                 Name gadgetElementName) {
        // Each call builds a new renderer configured from the gadget's style parameters, and pick
        // is passed through unchanged.
        DatePickerRenderer renderer = new DatePickerRenderer(pick);

        renderer.setParameters(parameters, gadgetStyle, 
            factory, formattingContext, gadgetElementName);

        return renderer;
    }

    // ---
    // Construction

    protected DatePickerBase(int pick) {
        // Expected to be one of the DatePickerConstants values. The renderer treats anything else
        // as a time picker.
        this.pick = pick;
    }

    // ---
    // Fields

    // Warning: must match parameters recognized by 
    // DatePickerRenderer.setParameters().
    private static final String[] PARAMETER_NAMES = {
        "format",
        "pattern",
        "language",
        "country",
        "variant",
        "columns",
        "missing-color", 
        "missing-background-color",
        "error-color", 
        "error-background-color"
    };

    private int pick;
}
