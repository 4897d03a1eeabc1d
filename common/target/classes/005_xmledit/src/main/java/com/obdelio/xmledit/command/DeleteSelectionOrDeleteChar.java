package com.obdelio.xmledit.command;

import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Delete the selection when something is <a
 * href="../edit/MarkManager.html#getSelected">selected</a> in the
 * <a
 * href="../view/DocumentView.html#setEditable">document</a>. Otherwise
 * delegate to the <code>deleteChar</code> command.
 *
 * <p> This command combines the behaviours of the <code>delete</code>
 * and {@link DeleteChar <code>deleteChar</code>} commands.
 *
 * @see DeleteChar DeleteChar
 */
public class DeleteSelectionOrDeleteChar extends RecordableCommand
{
// Object Management.

public DeleteSelectionOrDeleteChar()
{
}

// Preparing Command.

private Command deleteCmd = null;
/**
 * Both delegates are looked up once and then cached. A failed lookup disables the command, and it
 * is tried again on the next prepare.
 */
private Command deleteCharCmd = null;

public boolean prepareCommand(Gadget gadget, String args,
			      int repeat, int how)
{
    DocumentView view = (DocumentView) gadget;
    MarkManager marker = view.getMarkManager();
    if (marker == null)
	return false;

    if (marker.getSelected() != null)
    {
	if (deleteCmd == null)
	{
	    deleteCmd = Commands.getCommand("delete");
	    if (deleteCmd == null)
		return false;
	}

	// The command and parameter chosen here are the ones doExecuteCommand runs, so prepare must
	// come first and its args win.
	cmd = deleteCmd;
	// delete takes no parameter. deleteChar gets the original args, such as "backwards".
	param = null;
    }
    else
    {
	if (deleteCharCmd == null)
	{
	    deleteCharCmd = Commands.getCommand(deleteCharCommandName());
	    if (deleteCharCmd == null)
		return false;
	}

	cmd = deleteCharCmd;
	param = args;
    }

    return cmd.prepareCommand(gadget, param, repeat, how);
}

/**
 * Subclasses can override this to delegate to another character-deletion command.
 */
protected String deleteCharCommandName()
{
    return "deleteChar";
}

// Executing Command.

/**
 * @param ignored Ignored.
 */
protected Object doExecuteCommand(DocumentView view, String ignored,
				  int repeat, int how)
{
    return cmd.executeCommand(view, param, repeat, how);
}

private Command cmd;
private String param;
}

// END
