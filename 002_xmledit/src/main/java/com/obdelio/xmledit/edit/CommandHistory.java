package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.gadget.Command;

import java.util.ArrayList;

/**
 * The commands executed on a document (document property COMMAND_HISTORY), oldest first, at
 * most {@link #MAX_COUNT}. Each entry gets a serial number. A read-only history ignores the
 * commands added to it.
 */
public class CommandHistory
{
    public static final int MAX_COUNT = 100;

    private ArrayList entries = new ArrayList();
    private int nextSerialNumber = 0;
    private boolean readOnly;
    private CommandHistoryListener[] listeners = new CommandHistoryListener[0];

    public void setReadOnly(boolean readOnly)
    {
        this.readOnly = readOnly;
    }

    public boolean isReadOnly()
    {
        return readOnly;
    }

    /**
     * Adds a command and notifies the listeners, unless this history is read-only.
     *
     * @param description label of the command, may be null
     */
    public void addCommand(Command command, String parameter, String description)
    {
        if (readOnly)
            return;

        CommandEntry entry =
            new CommandEntry(command, parameter, description, nextSerialNumber++);
        if (entries.size() == MAX_COUNT)
            entries.remove(0);
        entries.add(entry);

        CommandHistoryEvent event = new CommandHistoryEvent(this, entry);
        CommandHistoryListener[] list = listeners;
        for (int i = 0; i < list.length; ++i)
            list[i].commandAdded(event);
    }

    public int getCommandCount()
    {
        return entries.size();
    }

    /**
     * Returns the entry at given index, 0 being the oldest one.
     */
    public CommandEntry getCommand(int index)
    {
        return (CommandEntry) entries.get(index);
    }

    /**
     * Returns the serial number which the next added entry will get.
     */
    public int getNextSerialNumber()
    {
        return nextSerialNumber;
    }

    public void addCommandHistoryListener(CommandHistoryListener listener)
    {
        for (int i = 0; i < listeners.length; ++i) {
            if (listeners[i] == listener)
                return;
        }
        CommandHistoryListener[] list = new CommandHistoryListener[listeners.length+1];
        System.arraycopy(listeners, 0, list, 0, listeners.length);
        list[listeners.length] = listener;
        listeners = list;
    }

    public void removeCommandHistoryListener(CommandHistoryListener listener)
    {
        for (int i = 0; i < listeners.length; ++i) {
            if (listeners[i] == listener) {
                CommandHistoryListener[] list =
                    new CommandHistoryListener[listeners.length-1];
                System.arraycopy(listeners, 0, list, 0, i);
                System.arraycopy(listeners, i+1, list, i, list.length - i);
                listeners = list;
                return;
            }
        }
    }
}
