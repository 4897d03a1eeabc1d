package com.obdelio.xmledit.command;

import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Cancels the current selection(s), i.e. removes the <code>MARK</code>,
 * <code>SELECTED</code> and <code>SELECTED2</code> marks.
 *
 * @see com.obdelio.xmledit.edit.MarkManager
 */
public class CancelSelection extends RecordableCommand
{
    /**
     * Creates a <code>CancelSelection</code> command.
     */
    public CancelSelection()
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
        // Applicable whenever a document is open, even with nothing selected.
        return (view.getDocument() != null);
    }

    @Override
    protected Object doExecuteCommand(DocumentView view, 
                                      String command,
                                      int startParam, int endParam)
    {
        MarkManager marker = view.getMarkManager();
        // The three removals are grouped in one batch.
        marker.beginBatchMarking();

        marker.remove("MARK");
        marker.remove("SELECTED");
        marker.remove("SELECTED2");

        marker.endBatchMarking();

        return null;
    }
}
