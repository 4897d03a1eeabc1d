package com.obdelio.xmledit.modeltool;

public interface UndoManagerListener
{
    /**
     * Called on reset, undo, redo and each newly recorded action, but not when a text event merges
     * into an existing action.
     */
    public void undoManagerChange(UndoManagerEvent e);
}
