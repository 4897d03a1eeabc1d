package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;

/**
 * A command which can never be executed, registered in place of a command that is not
 * available.
 */
public class DisabledCommand implements Command
{
    public boolean prepareCommand(Gadget gadget, String parameter, int x, int y)
    {
        return false;
    }

    public Object executeCommand(Gadget gadget, String parameter, int x, int y)
    {
        return EXECUTION_FAILED;
    }
}
