/*
 * Shows a text area in a modal dialog and returns what the user left in it. editText builds the
 * dialog, and initialize lays it out through createForm. setVisible blocks until ok or cancel
 * disposes the dialog, and then editText reads result, which only ok sets.
 */
package com.obdelio.xmledit.guiutil;

import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Modal dialog box editing a long text.
 */
public final class EditText extends DialogBase
{
    private JTextArea textArea;
    private String result;

    private EditText(Component parent, String title, String text, boolean readOnly,
                     int rows, int columns)
    {
        super(parent, title, true);
        textArea = new JTextArea(text, rows, columns);
        textArea.setEditable(!readOnly);
        initialize(parent, STYLE_MODAL | STYLE_RESIZABLE | STYLE_FORM_MARGINS |
                   STYLE_OK_CANCEL_BUTTONS);
    }

    /**
     * Returns the text as edited by the user, or null if the user cancelled.
     */
    public static String editText(Component parent, String title, String text,
                                  boolean readOnly, int rows, int columns)
    {
        // A null text is shown as an empty area.
        EditText dialog = new EditText(parent, title, (text == null) ? "" : text, readOnly,
                                       rows, columns);
        dialog.setLocationRelativeTo(dialog.dialogAnchor);
        dialog.setVisible(true);
        // This is still null after cancel, because only ok assigns result.
        return dialog.result;
    }

    protected Component createForm()
    {
        return new JScrollPane(textArea);
    }

    public void ok()
    {
        result = textArea.getText();
        dispose();
    }

    public void cancel()
    {
        dispose();
    }
}
