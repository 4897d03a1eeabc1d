package com.obdelio.xmledit.edit;

/**
 * Listens to the commands added to a {@link CommandHistory}.
 */
public interface CommandHistoryListener
{
    void commandAdded(CommandHistoryEvent event);
}
