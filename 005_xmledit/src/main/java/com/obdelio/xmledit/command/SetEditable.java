/*
 * Sets or toggles whether the view's document can be edited. prepareCommand accepts only "true",
 * "false" or no parameter, and only with a document. Execution sets the document's read-only flag
 * and the view's editable flag together, then notifies context listeners.
 */
package com.obdelio.xmledit.command;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Makes the document of the view editable or read-only.
 *
 * <p>Parameter: <code>true</code>, <code>false</code> or none, which toggles.
 */
public class SetEditable extends RecordableCommand
{
    public boolean prepareCommand(Gadget gadget, String param, int x, int y)
    {
        return ((DocumentView) gadget).getDocument() != null &&
            (param == null || "true".equals(param) || "false".equals(param));
    }

    protected Object doExecuteCommand(DocumentView view, String param, int x, int y)
    {
        // Toggling starts from the view's editable state, not from the document's read-only flag.
        boolean editable = (param == null) ? !view.isEditable() : "true".equals(param);

        Document doc = view.getDocument();
        doc.setReadOnly(!editable);
        view.setEditable(editable);
        view.notifyContextChangeListeners();
        return null;
    }
}
