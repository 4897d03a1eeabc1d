package com.obdelio.xmledit.edit;

public interface UndoManagerListener
{
    /**
     * Called on reset, undo, redo and each newly recorded action, but not when a change is
     * merged into the top action.
     */
    void undoManagerChange(UndoManagerEvent event);
}
