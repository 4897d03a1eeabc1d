/*
 * Sets an attribute of the element being edited, adding it or changing its value. doPrepareCommand
 * (inherited) returns the editor and fills attributeName, attributeValue and otherValue, which
 * prepareCommand checks for applicability and doExecuteCommand then uses. Execution takes the
 * given value or makes one (empty, a placeholder, a unique ID, or one asked from the user). It
 * validates that value, puts it, labels the undo step and records the command in the history.
 */
package com.obdelio.xmledit.command;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doctype.DocumentTypeUtil;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.guiutil.Alert;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.xmlutil.XMLUtil;

/**
 * Sets an attribute of the current element, adding it or changing its value. The parameter is
 * that of {@link AddAttribute}; without a value, the user is asked for one.
 *
 * @see RemoveAttribute
 */
public class PutAttribute extends EditAttribute
{
    public PutAttribute()
    {
    }

    public boolean prepareCommand(Gadget gadget, String param, int xClick, int yClick)
    {
        ElementEditor editor = doPrepareCommand((DocumentView) gadget, param);
        if (editor == null) {
            return false;
        }

        // Without a value, applicability only requires that a present attribute can be edited or
        // an absent one can be added; the value is chosen during execution.
        if (attributeValue == null) {
            return editor.hasAttribute(attributeName) ?
                editor.canEditElement() : editor.canAddAttribute(attributeName);
        }
        return isValid(editor, attributeValue);
    }

    /**
     * An absent attribute is judged by canAddAttribute with the value. A present one needs an
     * editable element and a null result from checkAttributeValue against the attribute's type
     * from the document type.
     */
    private boolean isValid(ElementEditor editor, String value)
    {
        if (!editor.hasAttribute(attributeName)) {
            return editor.canAddAttribute(attributeName, value);
        }
        return editor.canEditElement() && editor.checkAttributeValue(
            DocumentTypeUtil.getAttributeType(editor.getEditedElement(), attributeName),
            value) == null;
    }

    protected Object doExecuteCommand(DocumentView view, String param, int xClick, int yClick)
    {
        ElementEditor editor = view.getElementEditor();
        Element element = editor.getEditedElement();

        String description = Msg.msg("PA.title", attributeName.format(true, element));

        boolean checkValue = true;
        boolean askedValue = false;
        String value = attributeValue;

        // Made-up values (empty, "???", a unique ID) set checkValue to false and skip isValid.
        // Given values and values asked from the user are always checked.
        if (value == null) {
            switch (otherValue) {
            case EMPTY:
                value = "";
                checkValue = false;
                break;
            case DUMMY:
                value = "???";
                checkValue = false;
                break;
            case ID:
                value = XMLUtil.getUniqueId();
                checkValue = false;
                break;
            default:
                askedValue = true;
                value = selectAttributeValue(view, false);
                if (value == null) {
                    // A null from selectAttributeValue ends the command with no change and no
                    // history entry.
                    return null; // explicit cancel
                }
                break;
            }
        }

        if (checkValue && !isValid(editor, value)) {
            view.getToolkit().beep();
            Alert.showError(view.getPanel(),
                            Msg.msg("PA.invalidValue", value,
                                    attributeName.format(true, element)));
            return null;
        }

        editor.putAttribute(attributeName, value);
        view.describeUndo(description);

        // An asked value is appended, quoted, to the parameter, so replaying this history entry
        // sets the same value without asking again.
        StringBuffer buf = new StringBuffer(param);
        if (askedValue) {
            buf.append(' ');
            buf.append(StringUtil.quoteArgument(value));
        }
        view.addToCommandHistory(this, buf.toString(), description);

        view.notifyContextChangeListeners();
        return null;
    }
}
