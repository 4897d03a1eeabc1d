package com.obdelio.xmledit.view;

import com.obdelio.xmledit.gadget.Command;

import java.util.EventObject;

/**
 * Reports the execution of a command by a {@link DocumentView} to its
 * {@link CommandListener}s. Status is 0 before execution, 1 when vetoed, 2 when failed and 3
 * when executed.
 */
public class CommandEvent extends EventObject
{
    public Command command;
    public String parameter;
    public int x;
    public int y;
    public int status;
    public Object result;

    public CommandEvent(DocumentView source, Command command, String parameter,
                        int x, int y, int status, Object result)
    {
        super(source);
        this.command = command;
        this.parameter = parameter;
        this.x = x;
        this.y = y;
        this.status = status;
        this.result = result;
    }

    public DocumentView getSource()
    {
        return (DocumentView) source;
    }

    public Command getCommand()
    {
        return command;
    }

    public String getParameter()
    {
        return parameter;
    }

    public int getStatus()
    {
        return status;
    }

    public Object getResult()
    {
        return result;
    }
}
