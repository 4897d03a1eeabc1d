package com.obdelio.xmledit.form;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.gadget.ComponentImageRenderer;
import com.obdelio.xmledit.styledgadget.ComponentImageBox;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.xmlutil.Name;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

/**
 * Makes the Swing component with which a {@link ValueEditorVP} shows and edits its value.
 * Renderers are shared by the view parts of a style sheet: one renderer serves many view parts,
 * each with its own component, so it keeps no state of a view part.
 *
 * <p>Parameters: missing-color and missing-background-color are the colors of a component whose
 * value is not set; error-color and error-background-color those of a component holding a value
 * that was refused.
 */
public abstract class ValueEditorRenderer extends ComponentImageRenderer
{
    public Color missingColor;
    public Color missingBackgroundColor;
    public Color errorColor;
    public Color errorBackgroundColor;

    public void setParameters(StyleValue[] parameters, Style style, StyledViewFactory factory,
                              Element scope, Name scopeBindingName)
    {
        int len = (parameters.length / 2) * 2;

        for (int i = 0; i < len; i += 2) {
            StyleValue name = parameters[i];
            if (name.type != StyleValue.TYPE_IDENTIFIER) {
                break;
            }
            String nameStr = name.string;
            Color color = parameters[i + 1].colorValue(scope);

            if ("missing-color".equals(nameStr)) {
                missingColor = color;
            } else if ("missing-background-color".equals(nameStr)) {
                missingBackgroundColor = color;
            } else if ("error-color".equals(nameStr)) {
                errorColor = color;
            } else if ("error-background-color".equals(nameStr)) {
                errorBackgroundColor = color;
            }
        }
    }

    public int hashCode()
    {
        int h = getClass().hashCode();
        Color[] colors = { missingColor, missingBackgroundColor, errorColor, errorBackgroundColor };
        for (int i = 0; i < colors.length; ++i) {
            if (colors[i] != null) {
                h ^= colors[i].hashCode() << i;
            }
        }
        return h;
    }

    public boolean equals(Object other)
    {
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        ValueEditorRenderer r = (ValueEditorRenderer) other;
        return MiscUtil.eq(missingColor, r.missingColor) &&
            MiscUtil.eq(missingBackgroundColor, r.missingBackgroundColor) &&
            MiscUtil.eq(errorColor, r.errorColor) &&
            MiscUtil.eq(errorBackgroundColor, r.errorBackgroundColor);
    }

    /**
     * Returns a new component editing the value of editor. The component commits the value it
     * holds (see {@link #commit}) when the user is done with it.
     */
    protected abstract Component doCreateComponent(ValueEditorVP editor);

    /**
     * Shows value (null when not set) in comp; returns false if comp cannot show it.
     */
    protected abstract boolean setValue(ValueEditorVP editor, Component comp, String value);

    /**
     * Returns the value comp holds.
     */
    protected abstract String getValue(ValueEditorVP editor, Component comp);

    /**
     * Tells the user that comp holds a value that cannot be accepted.
     */
    protected abstract void showError(ValueEditorVP editor, Component comp);

    protected abstract void setFont(ValueEditorVP editor, Component comp, Font font);

    protected abstract void setForeground(ValueEditorVP editor, Component comp, Color color);

    protected abstract void setBackground(ValueEditorVP editor, Component comp, Color color);

    protected abstract void setOpaque(ValueEditorVP editor, Component comp, boolean opaque);

    public int getFirstBaseLine(ComponentImageBox box)
    {
        return -1;
    }

    public int getLastBaseLine(ComponentImageBox box)
    {
        return -1;
    }

    /**
     * True if comp holds a value the user has changed and that is not committed yet.
     */
    protected boolean isCommitNeeded(ValueEditorVP editor, Component comp)
    {
        return editor.commitNeeded;
    }

    protected void setCommitNeeded(ValueEditorVP editor, Component comp, boolean needed)
    {
        editor.commitNeeded = needed;
    }

    /**
     * Stores the value comp holds in the document if it is valid; otherwise keeps it in comp and,
     * if reportError, tells the user why it is refused.
     */
    protected void commit(ValueEditorVP editor, Component comp, boolean reportError)
    {
        editor.commit(reportError);
    }

    /**
     * Puts back in comp the value of the document.
     */
    protected void revert(ValueEditorVP editor, Component comp)
    {
        editor.revert();
    }
}
