package com.obdelio.xmledit.command;

/**
 * Deletes the selection when something is selected, otherwise delegates to the
 * <code>joinOrDeleteChar</code> command.
 *
 * @see JoinOrDeleteChar
 */
public class DeleteSelectionOrJoinOrDeleteChar extends DeleteSelectionOrDeleteChar
{
    protected String deleteCharCommandName()
    {
        return "joinOrDeleteChar";
    }
}
