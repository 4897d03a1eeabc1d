package com.obdelio.xmledit.form;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.xmlutil.Name;

/**
 * file-name-field(): a text field holding a file name or URL, with a button that lets the user
 * choose the file (see {@link FileNameFieldRenderer} for the parameters).
 */
public class FileNameField extends EnhancedField
{
    private static final String[] PARAMETER_NAMES = {
        "absolute", "directory", "save", "url", "columns", "missing-color",
        "missing-background-color", "error-color", "error-background-color"
    };

    protected String[] getParameterNames()
    {
        return PARAMETER_NAMES;
    }

    protected ValueEditorRenderer createRenderer(StyleValue[] parameters, Style gadgetStyle,
                                                 StyledViewFactory factory,
                                                 Element formattingContext,
                                                 Name gadgetElementName)
    {
        FileNameFieldRenderer renderer = new FileNameFieldRenderer();
        renderer.setParameters(parameters, gadgetStyle, factory, formattingContext,
                               gadgetElementName);
        return renderer;
    }
}
