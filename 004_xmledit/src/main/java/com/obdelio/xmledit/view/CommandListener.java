package com.obdelio.xmledit.view;

/**
 * Notified by a {@link DocumentView} before and after the execution of a command.
 */
public interface CommandListener
{
    /**
     * Called before the command is executed (status 0).
     *
     * @return false to veto the command
     */
    public boolean executingCommand(CommandEvent event);

    /**
     * Called after the command has been vetoed (status 1), has failed (status 2) or has been
     * executed (status 3).
     */
    public void commandExecuted(CommandEvent event);
}
