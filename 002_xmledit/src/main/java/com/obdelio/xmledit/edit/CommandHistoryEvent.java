package com.obdelio.xmledit.edit;

/**
 * A command has been added to a {@link CommandHistory}.
 */
public class CommandHistoryEvent
{
    private CommandHistory source;
    private CommandEntry entry;

    public CommandHistoryEvent(CommandHistory source, CommandEntry entry)
    {
        this.source = source;
        this.entry = entry;
    }

    public CommandHistory getSource()
    {
        return source;
    }

    public CommandEntry getEntry()
    {
        return entry;
    }
}
