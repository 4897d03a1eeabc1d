/*
 * Replaces a range of sibling nodes with a new node built from a chosen field. prepareCommand
 * finds the range in firstChild and lastChild, using either the node selection or, when the
 * parameter asks for an implicit node or element, a collapsed caret. It then points the element
 * editor at the parent and checks that a replacement is allowed, parsing a field choice from the
 * parameter when one is given. getFieldChoices offers the candidates for an interactive choice,
 * and doExecuteCommand performs the edit and moves the selection to the new node. resetCommand
 * clears this shared state between runs.
 */
package com.obdelio.xmledit.command;

import com.obdelio.xmledit.dialog.FieldChoice;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doctype.Field;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

import java.util.ArrayList;

/**
Replace selected node or text with another node.

<h4>Parameter</h4>

<pre>
[implicitNode] Field | [Field]
[implicitElement] Field | [Field]
</pre>

<p>
If a NodeMark is selected (via
<code>view.getMarkManager().getSelected()</code>), the selected nodes
are replaced.
</p>

<p>
Otherwise an implicitly selected node -- in the case of "[implicitNode]"
-- or element -- in the case of "[implicitElement]" -- is used.
</p>
*/
public class Replace extends ChooseFieldCommand {
  // state
  ////////////////////////////////////////////////////////////////////////

  private Node firstChild;
  /**
   * Last node of the range to replace; it equals firstChild when only one node is targeted.
   * prepareCommand must fill both before getFieldChoices or doExecuteCommand reads them.
   */
  private Node lastChild;

  /**
   * Choice parsed from the parameter's operand by prepareCommand; it stays null when the parameter
   * names no field choice.
   */
  private FieldChoice choice;
  
  /*
  An ArrayList containing the Field instances returned by canReplace.
  */
  private ArrayList fieldList = new ArrayList();

  // implementation of Command
  ////////////////////////////////////////////////////////////////////////
  
  public boolean prepareCommand(Gadget gadget, String parameter,
				int repeat, int modifiers) {
    // Clear earlier results so that a failed preparation leaves no stale range or choice behind.
    firstChild = null;
    lastChild = null;
    choice = null;

    // Select node to be replaced -> p1
    
    DocumentView view = (DocumentView) gadget;
    MarkManager mm = view.getMarkManager();
    
    // Without a mark manager there is neither a selection nor a caret to take a target from.
    if (mm == null) {
      return false;
    }

    NodeMark p1 = mm.getSelected();

    if (p1 != null) {
      NodeMark p2 = mm.getSelected2();

      // A single selected node gives a one-node range from p1 to p1.
      if (p2 == null) {
	p2 = p1;
      }

      firstChild = p1.getNode();
      lastChild = p2.getNode();
    } else {
      TextLocation dot = mm.getDot();

      if (dot == null) {
	return false;
      }

      TextLocation mark = mm.getMark();

      // A non-empty text selection, where mark and dot differ in node or offset, is refused. Only
      // a collapsed caret can name an implicit target.
      if (mark != null &&
	  (mark.getTextNode() != dot.getTextNode() ||
	   mark.getOffset() != dot.getOffset())) {
	return false;
      }

      if (isImplicitNode(parameter)) {
	firstChild = lastChild = dot.getTextNode();
      } else if (isImplicitElement(parameter)) {
	// The element that contains the caret's text node; a text node without a parent element leaves
	// nothing to replace.
	firstChild = lastChild = dot.getTextNode().getParentElement();
	if (firstChild == null) {
	  return false;
	}
      } else {
	// Without a NodeMark-selected node, an implicit target is required.
	return false;
      }
    }

    // The range is replaced inside its parent's content, so a target with no parent element is
    // refused below.
    Element parent = firstChild.getParentElement();
    
    if (parent == null) {
      return false;
    }
    
    // Can node be replaced. Get its replacements -> fields.

    ElementEditor ee = view.getElementEditor();
    // Point the editor at the parent; the canReplace calls here and getFieldChoices' use of
    // getEditedElement rely on it.
    ee.editElement(parent);

    String operand = null;

    if (parameter != null) {
      operand = getOperand(parameter);

      // An operand that does not specify a field choice is dropped, so the choice is left to
      // getFieldChoices.
      if (operand != null && !CommandUtil.specifiesFieldChoice(operand)) {
	operand = null;
      }
    }

    if (operand == null) {
      // No usable operand: only check that some replacement exists; the field is picked later.
      return ee.canReplace(firstChild, lastChild);
    } else {
      // A status of 0 means no replacement is allowed. Otherwise fieldList receives the candidate
      // fields, and the test status == 2 is passed on as a flag.
      int status = ee.canReplace(firstChild, lastChild, fieldList);

      if (status == 0) {
	return false;
      }
      
      choice = CommandUtil.parseFieldChoice(operand, fieldList,
					    status == 2,
					    true,
					    parent);
      return choice != null;
    }
  }

  /**
   * Prefix test only: "[implicitNode] para" matches, but "para [implicitNode]" does not.
   */
  private static final boolean isImplicitNode(String parameter) {
    return parameter != null && parameter.startsWith("[implicitNode]");
  }

  private static final boolean isImplicitElement(String parameter) {
    return parameter != null && parameter.startsWith("[implicitElement]");
  }

  /**
   * The operand is the trimmed text after the last ']', so "[implicitElement] para" gives "para".
   * With no ']' the whole parameter is used, and a blank result becomes null.
   */
  private static final String getOperand(String parameter) {
    String operand;
      
    int k = parameter.lastIndexOf(']');

    if (k < 0) {
      operand = parameter;
    } else {
      operand = parameter.substring(k + 1);
    }

    operand = operand.trim();

    if (operand.length() == 0) {
      operand = null;
    }

    return operand;
  }
  
  public FieldChoice getPreparedFieldChoice() {
    return choice;
  }

  public FieldChoices getFieldChoices(DocumentView view,
				      String parameter,
				      boolean tracking,
				      boolean useTemplates) {
    ElementEditor ee = view.getElementEditor();
    
    // canReplace is asked again for the range set by prepareCommand, giving the candidates in
    // fieldList.
    int status = ee.canReplace(firstChild, lastChild, fieldList);
    
    if (status == 0) {
      return null;
    }
    
    Field[] fields = (Field[]) fieldList.toArray(NO_FIELDS);
    // The parent comes from the editor, which prepareCommand aimed at it with editElement.
    Element parent = ee.getEditedElement();

    FieldChoice[] choices = FieldChoice.list(fields, 
					     status == 2, 
					     tracking, 
					     useTemplates, 
					     parent);
    return new FieldChoices(replaceLabel, choices, parent);
  }
  
  private static final String replaceLabel = Msg.msg("R.replace");

  protected void doExecuteCommand(DocumentView view, 
				  String parameter, 
				  FieldChoice choice) {
    Node node;
    
    ElementEditor ee = view.getElementEditor();
    MarkManager mm = view.getMarkManager();

    mm.beginBatchMarking();

    // A named choice replaces the range with the field and that name. A text choice inserts a new,
    // empty Text node. Any other choice uses the field's template.
    if (choice.name != null) {
      node = ee.replace(firstChild, lastChild, choice.field, choice.name);
    } else if (choice.text) {
      // Create a yet empty Text node.
      node = new Text();
      ee.replace(firstChild, lastChild, node);
    } else {
      node = ee.replace(firstChild, lastChild, 
			choice.field, choice.template);
    }

    view.describeUndo(replaceLabel);
    // The history parameter is rebuilt from the executed choice, so the entry names the field that
    // was actually used.
    view.addToCommandHistory(this, makeParameter(parameter, choice), replaceLabel);

    // Drop the old range and text mark, then select the new node and put the caret inside it.
    mm.remove("SELECTED2");
    mm.remove("MARK");
    mm.set("SELECTED", node);
    view.moveDotInto(node);

    mm.endBatchMarking();
  }

  /**
   * Keeps the implicit prefix of the original parameter, e.g. "[implicitElement] ", and appends
   * the formatted choice. Without a prefix only the choice is written.
   */
  protected String makeParameter(String parameter, FieldChoice choice) {
    StringBuffer buf = new StringBuffer();

    if (isImplicitElement(parameter)) {
      buf.append("[implicitElement] ");
    } else if (isImplicitNode(parameter)) {
      buf.append("[implicitNode] ");
    }
    
    buf.append(CommandUtil.formatFieldChoice(choice));
    return buf.toString();
  }

  public void resetCommand() {
    firstChild = null;
    lastChild = null;
    choice = null;
    
    // fieldList is reused by every run, so it is emptied here too.
    fieldList.clear();
  }
}
