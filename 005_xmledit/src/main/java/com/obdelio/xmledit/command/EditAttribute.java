/*
 * Serves as the shared base for commands that set one attribute of an element. doPrepareCommand
 * parses the argument words (an optional "[implicitElement]", an optional "[empty]", "[dummy]" or
 * "[id]", an attribute name, and an optional value) and finds the element to edit. It then loads
 * that element into the view's ElementEditor and returns the editor, or returns null to disable
 * the command. selectAttributeValue later reads the attributeName field set there, so preparation
 * must run first.
 */
package com.obdelio.xmledit.command;

import com.obdelio.xmledit.dialog.SetAttributeValue;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doctype.DataType;
import com.obdelio.xmledit.doctype.DocumentTypeUtil;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.guiutil.PromptDialog;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.xmlutil.Name;

import java.awt.Container;

public abstract class EditAttribute extends RecordableCommand
{
// Preparing Command.

protected final static int NONE = 0;
/**
 * Set by the "[empty]", "[dummy]" and "[id]" argument words. None of them can be combined with an
 * explicit value.
 */
protected final static int EMPTY = 1;
protected final static int DUMMY = 2;
protected final static int ID = 3;

protected Name attributeName;
protected String attributeValue;
protected int otherValue;

/**
 * @return null if command should be disabled.
 */
protected ElementEditor doPrepareCommand(DocumentView view, String args)
{
    // Reset first so that a failed preparation leaves no values from an earlier run.
    attributeName = null;
    attributeValue = null;
    otherValue = NONE;

    MarkManager marker = view.getMarkManager();
    if (marker == null)
	return null;

    // Determine attributeName & attributeValue.

    if (args == null)
	return null;

    String[] argv = StringUtil.splitArguments(args);
    // Four words at most: the implicit flag, one bracketed keyword, the name and the value.
    if (argv.length < 1 || argv.length > 4)
	return null;

    int i = 0;

    boolean implicitElement = false;

    if ("[implicitElement]".equals(argv[i]))
    {
	implicitElement = true;
	++i;
    }

    if (i == argv.length)
	return null;

    if ("[empty]".equals(argv[i]))
    {
	otherValue = EMPTY;
	++i;
    }
    else if ("[dummy]".equals(argv[i]))
    {
	otherValue = DUMMY;
	++i;
    }
    else if ("[id]".equals(argv[i]))
    {
	otherValue = ID;
	++i;
    }

    if (i == argv.length)
	return null;

    attributeName = Name.fromString(argv[i++]);
    if (attributeName == null)
	return null;

    // For "[implicitElement] class foo", argv has 3 words. The name is read at i=1, so i becomes
    // 2, which equals length-1, and the value is "foo". A fourth word would leave i short of
    // length-1 and disable the command.
    if (i == argv.length - 1)
	attributeValue = argv[i];
    else if (i == argv.length)
	; // Ok.
    else
	return null;

    if (attributeValue != null && otherValue != NONE)
	return null;

    // Element to edit.

    Node node;

    NodeMark selected = marker.getSelected();

    if (selected != null)
    {
	// A second selected node means a range of nodes, which cannot name a single element.
	if (marker.getSelected2() != null)
	    return null;
	else
	    node = selected.getNode();
    }
    else
    {
	TextLocation dot = marker.getDot();
	if (dot == null)
	    return null;

	TextLocation mark = marker.getMark();
	// Only a collapsed caret is accepted: either no mark, or a mark at the same node and offset as
	// the dot. A text range disables the command.
	if (mark == null ||
	    (mark.getTextNode() == dot.getTextNode() &&
	     mark.getOffset() == dot.getOffset()))
	    ; // Ok.
	else
	    return null;

	// Without "[implicitElement]", a caret alone does not choose an element.
	if (implicitElement)
	    node = dot.getTextNode().getParentElement();
	else
	    return null;
	// A dot in a top-level comment or processing instruction has no parent element.
	if (node == null)
	    return null;
    }

    // A selected node may be text, a comment and so on, and only elements have attributes.
    if (node.getNodeType() == Node.ELEMENT)
    {
	ElementEditor editor = view.getElementEditor();
	editor.editElement((Element) node);

	return editor;
    }
    else
	return null;
}

// Executing Command.

protected String selectAttributeValue(DocumentView view,
				      boolean alternateName)
{
    Element element = view.getElementEditor().getEditedElement();

    DataType type =
	DocumentTypeUtil.getAttributeDataType(element, attributeName);
    String value = DocumentTypeUtil.getElementAttribute(element,
							attributeName, null);

    Container panel = view.getPanel();

    // When the attribute's declared type is known and SetAttributeValue handles it, its
    // type-specific editor is used. Otherwise the user gets a free-text prompt.
    if (type != null && SetAttributeValue.canSetValue(element, type))
	return SetAttributeValue.setValue(panel, element, attributeName,
					  value, type);
    else
    {
	String name = attributeName.format(true, element);

	String title;
	// alternateName only switches the dialog title between the AA and PA messages.
	if (alternateName)
	    title = Msg.msg("AA.title", name);
	else
	    title = Msg.msg("PA.title", name);
	String message = Msg.msg("PA.message", name);

	PromptDialog dialog = new PromptDialog(panel);
	// The prompt is pre-filled with the current value, which is null when the attribute is absent.
	// Its result is returned unchanged.
	return dialog.getValue(title, message, value,
			       element.getLocation(), true);
    }
}
}

// END
