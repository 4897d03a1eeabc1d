package com.obdelio.xmledit.command;

import com.obdelio.xmledit.dialog.FieldChoice;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doc.XPath;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.xmlutil.Name;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Inserts a new node immediately before or after another node (the
 * target node).
 *
 * <pre>
 *   Add before
 *
 *     // A node is inserted before the selected node. Not applicable
 *     // when no node is selected.
 *
 *   Add before[implicitNode]
 *
 *     // A node is inserted before the selected node or, if no node
 *     // is selected, before the text node containing the caret.
 *
 *   Add before[implicitElement]
 *
 *     // A node is inserted before the selected node or, if no node
 *     // is selected, before the element containing the caret.
 *
 *   Add after
 *
 *     // A node is inserted after the selected node. Not applicable
 *     // when no node is selected.
 *
 *   Add after[implicitNode]
 *
 *     // A node is inserted after the selected node or, if no node
 *     // is selected, after the text node containing the caret.
 *
 *   Add after[implicitElement]
 *
 *     // A node is inserted after the selected node or, if no node
 *     // is selected, after the element containing the caret.
 * </pre>
 *
 * @see com.obdelio.xmledit.edit.ElementEditor#findInsertBefore
 * @see com.obdelio.xmledit.edit.ElementEditor#findInsertAfter
 */
public class Add extends RecordableCommand
{
    // Don't change these constants (they are the indices of the
    // operation names in opNames).

    /**
     * The new node is inserted before the selected node.
     */
    public static final int BEFORE = 0;

    /**
     * The new node is inserted before the selected node or the text node
     * containing the caret.
     */
    public static final int BEFORE_IMPLICIT_NODE = BEFORE + 1;

    /**
     * The new node is inserted before the selected node or the element
     * containing the caret.
     */
    public static final int BEFORE_IMPLICIT_ELEMENT = BEFORE_IMPLICIT_NODE + 1;

    /**
     * The new node is inserted after the selected node.
     */
    public static final int AFTER = BEFORE_IMPLICIT_ELEMENT + 1;

    /**
     * The new node is inserted after the selected node or the text node
     * containing the caret.
     */
    public static final int AFTER_IMPLICIT_NODE = AFTER + 1;

    /**
     * The new node is inserted after the selected node or the element
     * containing the caret.
     */
    public static final int AFTER_IMPLICIT_ELEMENT = AFTER_IMPLICIT_NODE + 1;

    /**
     * The position of each name in this array is the code of its operation, so it must follow the
     * order of the BEFORE..AFTER_IMPLICIT_ELEMENT constants.
     */
    private static final String[] opNames = {
        "before",
        "before[implicitNode]",
        "before[implicitElement]",
        "after",
        "after[implicitNode]",
        "after[implicitElement]"
    };

    /**
     * This array runs parallel to opNames; each label becomes the message key "A." + label, which
     * supplies the undo description.
     */
    private static final String[] opLabels = {
        "before",
        "before",
        "before",
        "after",
        "after",
        "after"
    };

    private static HashMap ops = new HashMap();

    static {
        // Builds the lookup from operation name to an Operation whose code is the array index i.
        for (int i = 0; i < opNames.length; ++i) {
            String name = opNames[i];
            Operation op = new Operation(name, i, Msg.msg("A." + opLabels[i]));
            ops.put(name, op);
        }
    }

    private boolean after = false;
    private com.obdelio.xmledit.dialog.FieldChoice choice = null;
    private Node target = null;
    private ArrayList fieldList = new ArrayList();

    public Add()
    {
    }

    ////////////////////////////////////////////////////////////////////////
    // Command
    ////////////////////////////////////////////////////////////////////////

    @Override
    public boolean prepareCommand(Gadget gadget,
                                  String command, int startParam, int endParam)
    {
        // Everything found by a previous call is cleared first, so a call that returns false
        // leaves no stale target or choice behind.
        after = false;
        choice = null;
        target = null;
        fieldList.clear();

        Operation op = null;
        if (command != null) {
            op = getOperation(command);
        }
        if (op == null) {
            return false;
        }

        DocumentView view = (DocumentView) gadget;
        MarkManager marker = view.getMarkManager();
        if (marker == null) {
            return false;
        }

        // A text range or a node range makes the command not applicable.
        if (marker.getMark() != null || marker.getSelected2() != null) { 
            // Not supported when a range is selected.
            return false;
        }

        NodeMark selected = marker.getSelected();
        TextLocation dot = marker.getDot();

        Node current;

        // Each AFTER_* case only sets the after flag, then falls through to its BEFORE_* twin,
        // which finds the reference node.
        switch (op.code) {
        case AFTER: 
            after = true;
            // fall through...

        case BEFORE:
            if (selected == null) {
                return false;
            }
            current = selected.getNode();
            break;

        case AFTER_IMPLICIT_NODE:
            after = true;
            // fall through...

        case BEFORE_IMPLICIT_NODE:
            if (selected == null) {
                if (dot == null) {
                    return false;
                }
                current = dot.getTextNode();
            } else {
                current = selected.getNode();
            }                      
            break;

        case AFTER_IMPLICIT_ELEMENT:
            after = true;
            // fall through...

        case BEFORE_IMPLICIT_ELEMENT:
            if (selected == null) {
                if (dot == null) {
                    return false;
                }
                // With no selection, the reference node is the element that contains the caret's
                // text node.
                current = dot.getTextNode().getParentElement();
                if (current == null) {
                    return false;
                }
            } else {
                current = selected.getNode();
            }
            break;

        default:
            // Cannot happen.
            return false;
        }

        // A node with no parent element, such as the root, cannot have a sibling inserted next to
        // it.
        Element parent = current.getParentElement();
        if (parent == null) {
            return false;
        }

        // The operand is the last space-separated token, e.g. "para" in "after[implicitNode]
        // para".
        String nameOrTemplate = getOperand(command);
        if (nameOrTemplate == null) {
            return false;
        }

        this.choice = CommandUtil.parseFieldChoice(nameOrTemplate,
                                                   null, // xpath
                                                   true, // textAllowed
                                                   true, // editing
                                                   parent);
        if (choice == null) {
            return false;
        }

        // A null name means a text node is to be inserted.
        Name name;
        if (choice.name != null) {
            name = choice.name;
        } else {
            if (choice.text) {
                name = null; // text
            } else {
                name = choice.template.getElementName();
            }
        }

        ElementEditor editor = view.getElementEditor();

        if (after) {
            // The editor may move from current to another target node and fills fieldList with the
            // fields allowed at that point.
            target = editor.findInsertAfter(current, name, fieldList);
        } else {
            target = editor.findInsertBefore(current, name, fieldList);
        }
        if (target == null) { 
            return false;
        }

        // A template that declares a parent XPath is only applicable when the target's parent
        // matches it.
        if (choice.template != null) {
            XPath xpath = choice.template.getParentXPath();
            if (xpath != null && !xpath.match(target.getParent())) {
                return false;
            }
        }

        return true;
    }

    private static final Operation getOperation(String command)
    {
        String opName;

        // The operation is everything before the last space, trimmed. A command with no space is
        // taken whole, and getOperand then returns null, so prepareCommand fails.
        int space = command.lastIndexOf(' ');
        if (space < 0) {
            opName = command;
        } else {
            opName = command.substring(0, space).trim();
        }

        return (Operation) ops.get(opName);
    }

    private static final String getOperand(String command)
    {
        int space = command.lastIndexOf(' ');
        if (space < 0) {
            return null;
        } else {
            // A blank operand is reported as null, the same as a missing one.
            String operand = command.substring(space + 1).trim();
            if (operand.length() == 0) {
                operand = null;
            }
            return operand;
        }
    }

    @Override
    protected Object doExecuteCommand(DocumentView view,
                                      String command, 
                                      int startParam, int endParam)
    {
        ElementEditor editor = view.getElementEditor();
        Element target_parent = target.getParentElement();
        // The insertion takes place inside the target's parent, so that element is the one being
        // edited.
        editor.editElement(target_parent);

        // A text choice has no field, so no field lookup is done for it.
        if (choice.name != null || choice.template != null) {
            if (choice.name != null) {
                choice.field = CommandUtil.findField(fieldList, choice.name);
            } else {
                choice.field = CommandUtil.findField(fieldList,
                                                     choice.template,
                                                     target_parent);
            }

            // prepareCommand already checked that the target accepts this choice, so the field is
            // expected to be in fieldList.
            if (choice.field == null) {
                // I don't believe it is possible.
                throw new RuntimeException("cannot happen");
            }
        }

        Node insert_before;
        if (after) {
            // Inserting before the next sibling inserts after target. A null next sibling means
            // the node is appended as the last child.
            insert_before = target.getNextSibling(); // may be null
        } else {
            insert_before = target;
        }

        MarkManager marker = view.getMarkManager();
        // The new selection and the caret move are grouped in one batch, which ends only after
        // moveDotInto.
        marker.beginBatchMarking();

        Node new_node;
        if (choice.name != null) {
            new_node = editor.insert(insert_before, choice.field, choice.name);
        } else {
            if (choice.text) {
                new_node = new Text();
                editor.insert(insert_before, new_node);
            } else {
                new_node = editor.insert(insert_before,
                                         choice.field, choice.template);
            }
        }

        view.describeUndo(getOperation(command).description);

        marker.set("SELECTED", new_node);
        view.moveDotInto(new_node);
        marker.endBatchMarking();

        // The state from prepareCommand is used once, then cleared.
        after = false;
        choice = null;
        target = null;
        fieldList.clear();

        return null;
    }
}
