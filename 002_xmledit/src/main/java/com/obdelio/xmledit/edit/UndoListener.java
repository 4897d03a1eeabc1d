package com.obdelio.xmledit.edit;

/**
 * Listens to the undo and redo actions performed by an {@link UndoManager}.
 */
public interface UndoListener
{
    /**
     * Called before the document is changed by an undo or a redo.
     */
    void performingUndoAction(UndoEvent event);

    /**
     * Called after the document has been changed by an undo or a redo.
     */
    void undoActionPerformed(UndoEvent event);
}
