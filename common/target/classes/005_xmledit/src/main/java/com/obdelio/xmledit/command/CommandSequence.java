package com.obdelio.xmledit.command;

import com.obdelio.xmledit.edit.CommandEntry;
import com.obdelio.xmledit.edit.CommandHistory;
import com.obdelio.xmledit.edit.UndoManager;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Executes a sequence of commands at once.
 */
public class CommandSequence extends RecordableCommand
{
    private CommandEntry[] sequence;
    private boolean undoable;
    private boolean repeatable;
    private String label;

    public CommandSequence(CommandEntry[] sequence)
    {
        this(sequence, false, false, null);
    }

    public CommandSequence(CommandEntry[] sequence,
                           boolean undoable, boolean repeatable, String label)
    {
        this.sequence = sequence;
        this.undoable = undoable;
        this.repeatable = repeatable;
        this.label = label;
    }

    public CommandEntry[] getSequence()
    {
        return sequence;
    }

    public boolean isUndoable()
    {
        return undoable;
    }

    public boolean isRepeatable()
    {
        return repeatable;
    }

    public String getLabel()
    {
        return label;
    }

    /**
     * Only the first step is checked here; later steps are checked as they run. A null or empty
     * sequence is never enabled.
     */
    public boolean prepareCommand(Gadget gadget, String param, int x, int y)
    {
        if (sequence != null && sequence.length != 0) {
            CommandEntry entry = sequence[0];
            return entry.getCommand().prepareCommand(
                gadget, entry.getParameter(), x, y);
        }

        return false;
    }

    protected Object doExecuteCommand(DocumentView view, String param,
                                      int x, int y)
    {
        Object ret;
        CommandHistory history = null;

        if (repeatable) {
            history = view.getCommandHistory();
            if (history != null) {
                // A history that is already read-only belongs to an enclosing caller. It is left
                // that way, and this sequence is not added to it.
                if (history.isReadOnly()) {
                    history = null;
                } else {
                    // The history stays read-only while the steps run, so the sequence is recorded
                    // once as a whole below.
                    history.setReadOnly(true);
                }
            }
        }

        UndoManager undoManager = null;

        if (undoable) {
            undoManager = view.getUndoManager();
            if (undoManager != null) {
                // All steps are merged into one undo action named by guiLabel().
                undoManager.beginMerge();
            }
        }

        try {
            ret = doExecute(view, param, x, y);
        } finally {
            // This runs in finally, so a throwing step still closes the merge and unlocks the
            // history.
            if (undoManager != null) {
                undoManager.endMerge(guiLabel());
            }

            if (history != null) {
                history.setReadOnly(false);
            }
        }

        if (history != null) {
            history.addCommand(this, param, guiLabel());
            view.notifyContextChangeListeners();
        }

        return ret;
    }

    private String guiLabel()
    {
        return (label != null) ? label : "sequence";
    }

    /**
     * Stops at the first step that cannot be prepared or that fails, and steps already run stay
     * done. Returns the last step's result. Each step gets its own parameter; the sequence's param
     * is not passed on.
     */
    private Object doExecute(Gadget gadget, String param, int x, int y)
    {
        Object ret = null;

        for (int i = 0; i < sequence.length; ++i) {
            CommandEntry entry = sequence[i];
            Command command = entry.getCommand();
            String cParam = entry.getParameter();

            if (!command.prepareCommand(gadget, cParam, x, y)) {
                return Command.EXECUTION_FAILED;
            }

            ret = command.executeCommand(gadget, cParam, x, y);
            if (ret == Command.EXECUTION_FAILED) {
                return Command.EXECUTION_FAILED;
            }
        }

        return ret;
    }
}
