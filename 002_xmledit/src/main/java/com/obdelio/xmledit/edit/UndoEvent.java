package com.obdelio.xmledit.edit;

/**
 * Sent by an {@link UndoManager} before and after it performs the action undone or redone.
 * The event is reused: a listener must not keep it.
 */
public class UndoEvent
{
    private UndoManager undoManager;
    private UndoManager.Action action;
    private boolean redo;

    public UndoEvent(UndoManager undoManager, UndoManager.Action action, boolean redo)
    {
        initialize(undoManager, action, redo);
    }

    public void initialize(UndoManager undoManager, UndoManager.Action action, boolean redo)
    {
        this.undoManager = undoManager;
        this.action = action;
        this.redo = redo;
    }

    public UndoManager getUndoManager()
    {
        return undoManager;
    }

    public UndoManager.Action getAction()
    {
        return action;
    }

    /**
     * Returns true for a redo, false for an undo.
     */
    public boolean isRedo()
    {
        return redo;
    }
}
