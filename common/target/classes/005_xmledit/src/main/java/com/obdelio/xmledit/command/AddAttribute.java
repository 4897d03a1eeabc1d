package com.obdelio.xmledit.command;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.guiutil.Alert;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.xmlutil.XMLUtil;

/**
 * Adds an attribute to the current element.
 * The parameter of an <code>AddAttribute</code> command identifies
 * the attribute which must be added to the current element.
 */
public class AddAttribute extends EditAttribute
{
    /**
     * Creates an <code>AddAttribute</code> command.
     */
    public AddAttribute()
    {
    }

    ////////////////////////////////////////////////////////////////////////
    // Command
    ////////////////////////////////////////////////////////////////////////

    @Override
    public boolean prepareCommand(Gadget gadget, 
                                  String command, int startParam, int endParam)
    {
        DocumentView view = (DocumentView) gadget;
        // A null editor means doPrepareCommand found the command not applicable.
        ElementEditor editor = doPrepareCommand(view, command);

        if (editor == null) {
            return false;
        }
        // Without an explicit value only the attribute name is checked here. The value is obtained
        // and checked at execution time.
        if (attributeValue == null) {
            return editor.canAddAttribute(attributeName);
        } else {
            return editor.canAddAttribute(attributeName, attributeValue);
        }
    }

    @Override
    protected Object doExecuteCommand(DocumentView view,
                                      String command,
                                      int startParam, int endParam)
    {
        ElementEditor editor = view.getElementEditor();
        Element element = editor.getEditedElement();

        // The description is computed before the attribute is changed.
        String description = Msg.msg("AA.title", 
                                     attributeName.format(true, element));

        boolean checkValue = true;
        boolean askedValue = false;

        if (attributeValue == null) {
            // Codes 1 to 3 supply a value that is not validated. Any other code asks the user, and
            // a null answer cancels without any change.
            switch (otherValue) {
            case 1: // empty value
                attributeValue = "";
                checkValue = false;
                break;

            case 2: // automatic value
                attributeValue = "???";
                checkValue = false;
                break;

            case 3: // unique ID
                attributeValue = XMLUtil.getUniqueId();
                checkValue = false;
                break;

            default:
                // Ask user.
                askedValue = true;
                attributeValue = selectAttributeValue(view, true);
                if (attributeValue == null) {
                    return null; // explicit cancel
                }
                break;
            }
        }

        // An invalid value makes the command beep and show an error, and the element is left
        // unchanged.
        if (checkValue) {
            if (!editor.canAddAttribute(attributeName, attributeValue)) {
                view.getToolkit().beep();
                Alert.showError(view.getPanel(),
                                Msg.msg("PA.invalidValue",
                                        attributeValue,
                                        attributeName.format(true, element)));
                return null; // explicit cancel
            }
        }

        editor.putAttribute(attributeName, attributeValue);

        view.describeUndo(description);

        // A value typed by the user is appended, quoted, to the recorded command, so a replay does
        // not ask for it again.
        StringBuffer buf = new StringBuffer(command);
        if (askedValue) {
            buf.append(' ');
            buf.append(StringUtil.quoteArgument(attributeValue));
        }
        view.addToCommandHistory(this, buf.toString(), description);

        view.notifyContextChangeListeners();
        return null;
    }    
}
