package com.obdelio.xmledit.dialog;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.guiutil.DialogBase;

import java.awt.Component;

/**
 * Modal dialog box in which the user edits the attributes of an element with an AttributeEditor.
 */
public class EditAttributesDialog extends DialogBase
{
    private AttributeEditor attributeEditor;

    public EditAttributesDialog(Component owner, String title, boolean help,
                                AttributeEditor attributeEditor)
    {
        super(owner, title, true);
        this.attributeEditor = attributeEditor;
        initialize(owner, STYLE_MODAL | STYLE_RESIZABLE | STYLE_FORM_MARGINS |
                   STYLE_CLOSE_BUTTON | (help ? STYLE_HELP_BUTTON : 0));
    }

    protected Component createForm()
    {
        return attributeEditor;
    }

    /**
     * Lets the user edit the attributes of element until the dialog box is closed.
     */
    public void edit(Element element)
    {
        attributeEditor.setDocument(element.getDocument());
        attributeEditor.setElement(element);
        pack();
        setLocationRelativeTo(dialogAnchor);
        attributeEditor.getNameTextField().requestFocus();
        setVisible(true);
        attributeEditor.setDocument(null);
    }

    public void close()
    {
        dispose();
    }
}
