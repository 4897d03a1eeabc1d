package com.obdelio.xmledit.command;

import com.obdelio.xmledit.dialog.AttributeEditor;
import com.obdelio.xmledit.dialog.EditAttributesDialog;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Edit all the attributes of the <a
 * href="../edit/MarkManager.html#getSelected">element</a> in which
 * the insertion point (<a
 * href="../edit/MarkManager.html#getDot">dot</a>) is located or "edit" the <a
 * href="../edit/MarkManager.html#getSelected">element</a>
 * when something is selected in the
 * <a href="../view/DocumentView.html#setEditable">document</a>.
 */
public class EditAttributes extends RecordableCommand
{
// Object Management.

/**
 * Specify if the attribute editor dialog has a help button.
 */
public static void setDialogHasHelp(boolean flag)
{
    // Static, so the setting applies to dialogs opened afterwards by every instance.
    EditAttributes.dialogHasHelp = flag;
}

public static boolean getDialogHasHelp()
{
    return dialogHasHelp;
}

private static boolean dialogHasHelp = false;

public EditAttributes()
{
}

// Preparing Command.

private Element element;

public boolean prepareCommand(Gadget gadget, String args,
			      int repeat, int how)
{
    DocumentView view = (DocumentView) gadget;
    // Only the exact string "[implicitElement]" turns this on. Other args are ignored.
    boolean implicitElement = "[implicitElement]".equals(args);

    // Kept for doExecuteCommand, which assumes prepare returned true.
    element = view.getSelectedElement(implicitElement);
    if (element != null)
	return true;
    else
	return false;
}

// Executing Command.

private AttributeEditor attributeEditor;

protected Object doExecuteCommand(DocumentView view, String args,
				  int repeat, int how)
{
    // Created once per command instance and reused by every dialog it opens.
    if (attributeEditor == null)
    {
	attributeEditor = new AttributeEditor(false);
    }

    EditAttributesDialog dialog = new EditAttributesDialog(
	view.getPanel(),
	Msg.msg("EA.title",
		element.getName().format(false, element)),
	dialogHasHelp, attributeEditor);

    dialog.edit(element);
    return null;
}
}

// END
