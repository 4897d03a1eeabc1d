package com.obdelio.xmledit.modeltool;

/**
 * Carries only the source UndoManager; that manager reuses one instance for all its notifications.
 */
public class UndoManagerEvent
{
    public UndoManagerEvent(UndoManager undoManager)
    {
        this.undoManager = undoManager;
    }

    public UndoManager getUndoManager()
    {
        return undoManager;
    }

    private UndoManager undoManager;
}
