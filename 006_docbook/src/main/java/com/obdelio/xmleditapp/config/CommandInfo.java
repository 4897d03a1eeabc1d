package com.obdelio.xmleditapp.config;

/**
 * The commands of a configuration.
 */
public class CommandInfo
{
    public static class Entry
    {
        public String commandName;
        /** The process element of a command that runs a process (a conversion), else null. */
        public Object processCommand;
    }

    private final Entry[] entries;

    public CommandInfo(Entry[] entries)
    {
        this.entries = entries;
    }

    public Entry[] getEntries()
    {
        return entries;
    }
}
