package com.obdelio.xmledit.command;

import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.edit.Mark;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextEditor;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Delete the character after the insertion point.
 *
 * <p>Deletes one character after (or before, when the parameter is
 * "backwards") the
 * {@link com.obdelio.xmledit.edit.MarkManager#getDot dot}
 * in the {@link com.obdelio.xmledit.view.DocumentView#setEditable edited
 * XML document}, when the {@link com.obdelio.xmledit.edit.MarkManager#getMark
 * mark} is not set.
 *
 * <p>Deletes the text between the mark and the dot when the {@link
 * com.obdelio.xmledit.edit.MarkManager#getMark mark} is set.
 */
public class DeleteChar extends RecordableCommand
{
// Object Management.

public DeleteChar()
{
}

// Preparing Command.

public Mark[] mark1 = new Mark[1];

public boolean prepareCommand(Gadget gadget, String args,
			      int repeat, int how)
{
    // Cleared on every prepare so the array never keeps a dot from an earlier run.
    mark1[0] = null;

    DocumentView view = (DocumentView) gadget;
    MarkManager marker = view.getMarkManager();
    if (marker == null)
	return false;

    if (marker.getDot() == null)
	return false;
    else
	return true;
}

// Executing Command.

/**
 * @param args If "backwards" then delete backwards instead.
 */
protected Object doExecuteCommand(DocumentView view, String args,
				  int repeat, int how)
{
    MarkManager marker = view.getMarkManager();

    TextLocation dot = marker.getDot();
    TextLocation mark = marker.getMark();

    // A mark at the same place as the dot counts as no selection, so a single character is deleted
    // rather than a range.
    if (mark == null ||
	(mark.getTextNode() == dot.getTextNode() &&
	 mark.getOffset() == dot.getOffset()))
    {
	marker.remove("SELECTED");
	marker.remove("SELECTED2");

	TextNode textNode = dot.getTextNode();
	int offset = dot.getOffset();

	if ("backwards".equals(args))
	{
	    // At the start of the text node there is nothing before the dot in this node, so the dot
	    // moves back instead.
	    if (offset == 0)
		view.executeCommand("moveDotTo", "previousChar", repeat, how);
	    else
	    {
		if (textNode.isEditable())
		    textNode.deleteText(offset - 1, 1);
	    }
	}
	else
	{
	    // At the end of the text node the dot moves forward instead of deleting.
	    if (offset == textNode.getTextLength())
		view.executeCommand("moveDotTo", "nextChar", repeat, how);
	    else
	    {
		if (textNode.isEditable())
		{
		    textNode.deleteText(offset, 1);
		    // The one-element array is reused to repaint the highlights at the dot after the
		    // deletion.
		    mark1[0] = dot;
		    view.repaintHighlights(mark1);
		}
	    }
	}
    }
    else
    {
	TextEditor textEditor = view.getTextEditor();

	// A range is deleted only when every part between mark and dot can be edited.
	if (textEditor.canEdit(mark, dot))
	    textEditor.delete(mark, dot);
    }

    return null;
}
}

// END
