package com.obdelio.xmledit.command;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Inserts an arbitrary string in the document at the dot or the marks,
 * replacing the current selection or the mark range, if any.
 *
 * @see #prepareCommand
 * @see #doExecuteCommand
 */
public class InsertString extends RecordableCommand
{
    /**
     * Checks that a string can be inserted in the document at the dot or the
     * marks.
     *
     * @return <code>true</code> if <code>doExecuteCommand()</code> may be safely
     * invoked.
     *
     * @see #doExecuteCommand
     */
    public boolean prepareCommand(Gadget gadget, String param, int selectStart,
        int selectEnd)
    {
        DocumentView docv = (DocumentView)gadget;

        // A null or empty parameter is refused even when the view could take a string.
        if (param == null || param.length() == 0) {
            return false;
        } else {
            return docv.canInsertString();
        }
    }

    /**
     * If <code>prepareCommand()</code> returned <code>true</code>, then
     * inserts the string param at the dot or the marks, replacing the current
     * selection or the mark range, if any.
     *
     * @param docv the document view.
     * @param param the command parameter.
     *
     * @see #prepareCommand
     */
    protected Object doExecuteCommand(DocumentView docv, String param, 
        int x0, int x1)
    {
        // prepareCommand guarantees a non-empty param here.
        docv.insertString(param);
        return null;
    }
}
