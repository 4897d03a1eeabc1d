package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.gadget.Command;

/**
 * A command and its parameter, as recorded in a {@link CommandHistory} or in a macro.
 */
public final class CommandEntry
{
    private Command command;
    private String parameter;
    private String description;
    private int serialNumber;

    public CommandEntry(Command command, String parameter)
    {
        this(command, parameter, null, -1);
    }

    public CommandEntry(Command command, String parameter, String description,
                        int serialNumber)
    {
        this.command = command;
        this.parameter = parameter;
        this.description = description;
        this.serialNumber = serialNumber;
    }

    public Command getCommand()
    {
        return command;
    }

    public String getParameter()
    {
        return parameter;
    }

    public void setParameter(String parameter)
    {
        this.parameter = parameter;
    }

    /**
     * Returns the label of the command, e.g. for a "Repeat" menu item, or null.
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Returns the number given to this entry by its history, or -1.
     */
    public int getSerialNumber()
    {
        return serialNumber;
    }
}
