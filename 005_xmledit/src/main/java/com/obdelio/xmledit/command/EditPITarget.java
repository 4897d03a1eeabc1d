/*
 * Renames the target of an XML processing instruction. prepareCommand takes the instruction either
 * from a single node selection or, with an "[implicitNode]" argument and a collapsed caret, from
 * the node holding the dot. It also parses an optional target written after the closing bracket.
 * doExecuteCommand prompts for a target when none was given, validates it, and swaps in a new
 * instruction with the same text. It then records undo and history, and selects the new node. The
 * pi and newTarget fields carry state from preparation to execution and are cleared after success.
 */
package com.obdelio.xmledit.command;

import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.guiutil.AWTUtil;
import com.obdelio.xmledit.guiutil.Alert;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import javax.swing.JOptionPane;

/**
 * Edit the target of the XML processing instruction in which the insertion
 * point (<a href="../edit/MarkManager.html#getDot">dot</a>) is located
 * or of the XML processing instruction that is
 * <a
 * href="../edit/MarkManager.html#getSelected">selected</a>
 * in <a href="../view/DocumentView.html#setEditable">document</a>.
 */
public class EditPITarget extends RecordableCommand
{
// Object Management.

public EditPITarget()
{
}

// Preparing Command.

private ProcessingInstruction pi = null;
/**
 * Null means the user is asked for the target at execution time.
 */
private String newTarget = null;

public boolean prepareCommand(Gadget gadget, String args,
			      int repeat, int how)
{
    pi = null;
    newTarget = null;

    DocumentView view = (DocumentView) gadget;
    MarkManager marker = view.getMarkManager();
    if (marker == null)
	return false;

    Node node;

    NodeMark selected = marker.getSelected();
    if (selected != null)
    {
	if (marker.getSelected2() != null)
	    return false;
	else
	    node = selected.getNode();
    }
    else
    {
	TextLocation dot = marker.getDot();
	if (dot == null)
	    return false;

	TextLocation mark = marker.getMark();
	if (mark == null ||
	    (mark.getTextNode() == dot.getTextNode() &&
	     mark.getOffset() == dot.getOffset()))
	    ; // Ok.
	else
	    return false;

	// The node holding the dot is used directly; the type check below decides whether it is an
	// instruction.
	if (isImplicitNode(args))
	    node = dot.getTextNode();
	else
	    return false;
    }

    if (node.getNodeType() != Node.PROCESSING_INSTRUCTION)
	return false;
    else
    {
	pi = (ProcessingInstruction) node;

	if (args != null)
	    newTarget = getTarget(args);

	// A read-only instruction disables the command.
	return pi.isEditable();
    }
}

private final static boolean isImplicitNode(String args)
{
    return args != null && args.startsWith("[implicitNode]");
}

private final static String getTarget(String args)
{
    // For "[implicitNode] xml-stylesheet", the ']' sits at index 13, and the trimmed rest is
    // "xml-stylesheet". Without any ']', the index is -1 and the whole string is used.
    int i = args.lastIndexOf(']');
    if (i == args.length()-1)
	return null;

    String s = args.substring(i+1).trim();

    // A blank or invalid target yields null, which makes execution fall back to the dialog.
    return s.length() > 0 && XMLUtil.isPITarget(s) ? s : null;
}

// Executing Command.

protected Object doExecuteCommand(DocumentView view, String args,
				  int repeat, int how)
{
    MarkManager marker = view.getMarkManager();

    if (newTarget == null)
    {
	newTarget =
	    (String) JOptionPane.showInputDialog(
		AWTUtil.getDialogAnchor(view.getPanel()),
		message, title,
		JOptionPane.QUESTION_MESSAGE,
		/* icon */ null, /* items */ null,
		pi.getTarget());
    }

    // The dialog returns null when cancelled.
    if (newTarget == null)
	return Command.EXECUTION_FAILED;

    // A typed target is not checked by the dialog itself.
    if (XMLUtil.isPITarget(newTarget) == false)
    {
	view.getToolkit().beep();
	Alert.showError(view.getPanel(),
			Msg.msg("EPT.badTarget", newTarget));
	return Command.EXECUTION_FAILED;
    }

    // Groups the mark changes below until endBatchMarking.
    marker.beginBatchMarking();

    // The instruction is replaced by a new node rather than changed in place, and its text is
    // copied over.
    ProcessingInstruction tmp =
	new ProcessingInstruction(newTarget, pi.getText());

    pi.getParent().replaceChild(pi, tmp);

    view.describeUndo(title);
    // The recorded parameter keeps the "[implicitNode]" prefix plus the chosen target, so a replay
    // skips the dialog.
    view.addToCommandHistory(this, makeParameter(args, newTarget), title);

    // Clearing these before selecting the replacement keeps the selection off the detached old
    // node.
    marker.remove("SELECTED2");
    marker.remove("MARK");
    marker.set("SELECTED", tmp);
    view.moveDotInto(tmp);

    marker.endBatchMarking();

    // Cleared so that the next run starts from its own preparation.
    pi = null;
    newTarget = null;
    return null;
}

private final static String makeParameter(String args, String newName)
{
    StringBuffer tmp = new StringBuffer();
    // makeParameter("[implicitNode]", "foo") gives "[implicitNode] foo"; with null args it gives
    // "foo".
    if (isImplicitNode(args))
	tmp.append("[implicitNode] ");
    tmp.append(newName);
    return tmp.toString();
}

// Private.

private final static String title =
    Msg.msg("EPT.title");

/**
 * Both texts are looked up once, when the class loads.
 */
private final static String message =
    Msg.msg("EPT.message");
}

// END
