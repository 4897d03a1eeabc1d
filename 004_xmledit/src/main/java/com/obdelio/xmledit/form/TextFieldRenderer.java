/*
 * Edits a value in a one-line Swing text field and wires its events to the commit logic of the
 * superclass. Typing marks the editor as needing a commit and tells the document that changes are
 * pending. Enter and a permanent loss of focus commit with error reporting, and Escape reverts.
 * State that differs per field lives on the field, as the settingValue client property, or on the
 * editor, as commitNeeded. Only columns is parsed here; the colour parameters are parsed by the
 * superclass.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.edit.DocumentUtil;
import com.obdelio.xmledit.styledgadget.ComponentImageBox;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.xmlutil.Name;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Renders a value in a text field, columns characters wide (parameter columns). Enter or leaving
 * the field commits what the user typed; Escape puts back the value of the document.
 */
public class TextFieldRenderer extends ValueEditorRenderer
{
    /**
     * Zero or less means "not set": getColumns() then gives 20.
     */
    public int columns = -1;

    public void setParameters(StyleValue[] parameters, Style style, StyledViewFactory factory,
                              Element scope, Name scopeBindingName)
    {
        super.setParameters(parameters, style, factory, scope, scopeBindingName);

        // Rounds down to an even count so i + 1 always indexes a value: 5 parameters give len 4,
        // and the odd last one is ignored.
        int len = (parameters.length / 2) * 2;
        // Stops at the first name that is not an identifier, so pairs after it are not read.
        for (int i = 0; i < len && parameters[i].type == StyleValue.TYPE_IDENTIFIER; i += 2) {
            if ("columns".equals(parameters[i].string)) {
                // -1 is passed as the default; any result of zero or less makes getColumns fall
                // back to 20.
                columns = parameters[i + 1].intValue(scope, -1);
            }
        }
    }

    public int hashCode()
    {
        // Columns is mixed in because equals compares it, so renderers that are equal also have
        // equal hashes.
        return super.hashCode() ^ columns;
    }

    public boolean equals(Object other)
    {
        // super.equals has already checked that the classes match, so the cast cannot fail.
        return super.equals(other) && columns == ((TextFieldRenderer) other).columns;
    }

    protected int getColumns()
    {
        return (columns <= 0) ? 20 : columns;
    }

    protected Component doCreateComponent(final ValueEditorVP editor)
    {
        final JTextField field = new JTextField(getColumns());
        // Starts false so that text the user types counts as a change.
        field.putClientProperty("settingValue", Boolean.FALSE);
        field.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { changed(); }

            public void removeUpdate(DocumentEvent e) { changed(); }

            // Attribute changes leave the text as it is, so they are ignored.
            public void changedUpdate(DocumentEvent e) {}

            private void changed()
            {
                // settingValue is TRUE only while setValue fills the field, so text set by code
                // marks nothing; the second test sends pendingChanges only once per edit.
                if (!Boolean.TRUE.equals(field.getClientProperty("settingValue")) &&
                    !isCommitNeeded(editor, field)) {
                    setCommitNeeded(editor, field, true);
                    DocumentUtil.pendingChanges(editor.getView().getModel().getDocument());
                }
            }
        });
        field.addActionListener(e -> {
            // Enter with no pending edit does nothing.
            if (isCommitNeeded(editor, field)) {
                commit(editor, field, true);
            }
        });
        field.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e)
            {
                // A temporary loss of focus, such as to a popup, does not commit.
                if (!e.isTemporary() && isCommitNeeded(editor, field)) {
                    commit(editor, field, true);
                }
            }
        });
        // Bound in the input map used while the field has focus.
        field.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "revert");
        field.getActionMap().put("revert", new AbstractAction() {
            public void actionPerformed(ActionEvent e)
            {
                revert(editor, field);
            }
        });
        return field;
    }

    protected boolean setValue(ValueEditorVP editor, Component comp, String value)
    {
        JTextField field = (JTextField) comp;
        // Set around setText, whose remove and insert events would otherwise mark a commit.
        field.putClientProperty("settingValue", Boolean.TRUE);
        // A value that is not set shows as empty text.
        field.setText((value == null) ? "" : value);
        field.putClientProperty("settingValue", Boolean.FALSE);
        return true;
    }

    protected String getValue(ValueEditorVP editor, Component comp)
    {
        return ((JTextField) comp).getText();
    }

    protected void showError(ValueEditorVP editor, Component comp)
    {
        JTextField field = (JTextField) comp;
        // Beeps, selects the refused text and takes focus so the user can retype it at once.
        field.getToolkit().beep();
        field.selectAll();
        field.requestFocus();
    }

    protected void setFont(ValueEditorVP editor, Component comp, Font font)
    {
        comp.setFont(font);
    }

    protected void setForeground(ValueEditorVP editor, Component comp, Color color)
    {
        comp.setForeground(color);
    }

    protected void setBackground(ValueEditorVP editor, Component comp, Color color)
    {
        comp.setBackground(color);
    }

    protected void setOpaque(ValueEditorVP editor, Component comp, boolean opaque)
    {
        ((JComponent) comp).setOpaque(opaque);
    }

    public int getFirstBaseLine(ComponentImageBox box)
    {
        // The box is assumed to be a ValueEditorVP; FormUtil works out the baseline from it.
        return FormUtil.getBaseLine((ValueEditorVP) box);
    }

    public int getLastBaseLine(ComponentImageBox box)
    {
        // A one-line field has a single baseline, so the first and last coincide.
        return getFirstBaseLine(box);
    }
}
