/*
 * Maps the first word of the command parameter to one of 27 insertion operations, then inserts a
 * new comment, processing instruction, text node or copy-kind element relative to a reference
 * node. prepareCommand picks the reference node (the selection, the dot's text node, or the dot's
 * parent element), derives the parent element and the insertion point, and asks the ElementEditor
 * whether the insertion is allowed. It leaves that insertion point in instance fields
 * (beforeChild, textNode and textOffset, insertedField and insertedName), which doExecuteCommand
 * consumes and clears. So doExecuteCommand relies on a successful prepareCommand with the same
 * parameter just before it. The insertion, undo description, SELECTED mark and dot move all happen
 * inside one batch-marking bracket.
 */
package com.obdelio.xmledit.command;

import com.obdelio.xmledit.doc.Comment;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.doctype.Field;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Inserts a new node (comment, processing instruction, text or an element
 * of the same kind as the selected one), and moves the dot and the SELECTED
 * mark into it.
 *
 * <p>Output: <code>null</code>.</p>
 *
 * @see #prepareCommand
 * @see #doExecuteCommand
 */
public class InsertNode extends RecordableCommand
{
    /**
     * Each code equals the index of its name in opNames and opLabels, because the static block
     * uses the array index as the code; for example "piAfter" sits at index 3, matching PI_AFTER.
     * Reordering constants or array entries breaks this pairing.
     */
    public static final int COMMENT_BEFORE = 0;
    
    public static final int COMMENT_AFTER = 1;
    public static final int PI_BEFORE = 2;
    public static final int PI_AFTER = 3;
    public static final int TEXT_BEFORE = 4;
    public static final int TEXT_AFTER = 5;
    public static final int SAME_ELEMENT_BEFORE = 6;
    public static final int SAME_ELEMENT_AFTER = 7;

    /**
     * With no selection, these variants use the text node holding the dot as the reference node.
     */
    public static final int COMMENT_BEFORE_IMPLICIT_NODE = 8;
    public static final int COMMENT_AFTER_IMPLICIT_NODE = 9;
    public static final int PI_BEFORE_IMPLICIT_NODE = 10;
    public static final int PI_AFTER_IMPLICIT_NODE = 11;
    public static final int TEXT_BEFORE_IMPLICIT_NODE = 12;
    public static final int TEXT_AFTER_IMPLICIT_NODE = 13;
    public static final int SAME_ELEMENT_BEFORE_IMPLICIT_NODE = 14;
    public static final int SAME_ELEMENT_AFTER_IMPLICIT_NODE = 15;

    /**
     * With no selection, these variants use the element that contains the dot's text node as the
     * reference node.
     */
    public static final int COMMENT_BEFORE_IMPLICIT_ELEMENT = 16;
    public static final int COMMENT_AFTER_IMPLICIT_ELEMENT = 17;
    public static final int PI_BEFORE_IMPLICIT_ELEMENT = 18;
    public static final int PI_AFTER_IMPLICIT_ELEMENT = 19;
    public static final int TEXT_BEFORE_IMPLICIT_ELEMENT = 20;
    public static final int TEXT_AFTER_IMPLICIT_ELEMENT = 21;
    public static final int SAME_ELEMENT_BEFORE_IMPLICIT_ELEMENT = 22;
    public static final int SAME_ELEMENT_AFTER_IMPLICIT_ELEMENT = 23;

    /**
     * These insert at the dot's position, or into a selected element that has no children.
     */
    public static final int COMMENT_INTO = 24;
    public static final int PI_INTO = 25;
    public static final int TEXT_INTO = 26;

    /**
     * Parameter words recognised by prepareCommand and doExecuteCommand, one per code, 27 in all.
     */
    private static final String opNames[] =
    {
        // COMMENT_BEFORE, COMMENT_AFTER, PI_BEFORE, ..., SAME_ELEMENT_AFTER
        "commentBefore", "commentAfter", 
        "piBefore", "piAfter", 
        "textBefore", "textAfter", 
        "sameElementBefore", "sameElementAfter", 

        // COMMENT_BEFORE_IMPLICIT_NODE, COMMENT_AFTER_IMPLICIT_NODE,
        //    PI_BEFORE_IMPLICIT_NODE, ..., SAME_ELEMENT_AFTER_IMPLICIT_NODE,
        "commentBefore[implicitNode]", "commentAfter[implicitNode]", 
        "piBefore[implicitNode]", "piAfter[implicitNode]", 
        "textBefore[implicitNode]", "textAfter[implicitNode]", 
        "sameElementBefore[implicitNode]", "sameElementAfter[implicitNode]", 

        // COMMENT_BEFORE_IMPLICIT_ELEMENT, COMMENT_AFTER_IMPLICIT_ELEMENT,
        //    PI_BEFORE_IMPLICIT_ELEMENT, ..., SAME_ELEMENT_AFTER_IMPLICIT_ELEMENT
        "commentBefore[implicitElement]", "commentAfter[implicitElement]", 
        "piBefore[implicitElement]", "piAfter[implicitElement]", 
        "textBefore[implicitElement]", "textAfter[implicitElement]", 
        "sameElementBefore[implicitElement]", "sameElementAfter[implicitElement]", 

        "commentInto", "piInto", "textInto",
    };

    /**
     * Message key suffixes for the undo description; the implicit variants reuse the plain labels,
     * so all three variants of an operation share one description.
     */
    private static final String opLabels[] =
    {
        // COMMENT_BEFORE, COMMENT_AFTER, PI_BEFORE, ..., SAME_ELEMENT_AFTER
        "commentBefore", "commentAfter", 
        "piBefore", "piAfter", 
        "textBefore", "textAfter", 
        "sameElementBefore", "sameElementAfter", 

        // COMMENT_BEFORE_IMPLICIT_NODE, COMMENT_AFTER_IMPLICIT_NODE,
        //    PI_BEFORE_IMPLICIT_NODE, ..., SAME_ELEMENT_AFTER_IMPLICIT_NODE,
        "commentBefore", "commentAfter", 
        "piBefore", "piAfter", 
        "textBefore", "textAfter", 
        "sameElementBefore", "sameElementAfter", 

        // COMMENT_BEFORE_IMPLICIT_ELEMENT, COMMENT_AFTER_IMPLICIT_ELEMENT,
        //    PI_BEFORE_IMPLICIT_ELEMENT, ..., SAME_ELEMENT_AFTER_IMPLICIT_ELEMENT
        "commentBefore", "commentAfter", 
        "piBefore", "piAfter", 
        "textBefore", "textAfter", 
        "sameElementBefore", "sameElementAfter", 

        "commentInto", "piInto", "textInto",
    };

    /**
     * Pairs a parameter word with its code and the localized text passed to describeUndo.
     */
    private static class Operation
    {
        public final String name;
        public final int code;        
        public final String description; // Command description.

        public Operation(String name, int code, String description)
        {
            this.name = name;
            this.code = code;
            this.description = description;
        }
    }

    // op.name -> operation
    private static HashMap ops = new HashMap();

    static {
        // Builds one Operation per name at class load, with the description read from the key
        // "IN." plus the label; for example code 9 reads "IN.commentAfter".
        for (int i = 0; i < opNames.length; ++i) {
            String name = opNames[i];
            Operation op = 
                new Operation(name, i, Msg.msg("IN."+opLabels[i]));
            ops.put(name, op);
        }
    }

    /**
     * Set only by the INTO codes when nothing is selected; a non-null value makes doExecuteCommand
     * insert at this text position instead of before beforeChild.
     */
    private TextNode textNode = null;
    private int textOffset = -1;

    /**
     * The child the new node goes before; null means after the parent's last child, which is how
     * checkConsecutiveTexts treats it.
     */
    private Node beforeChild = null;
    /**
     * Filled only for the SAME_ELEMENT codes: the structure item of the reference element and its
     * name, used to create the new element.
     */
    private Field insertedField = null;
    private Name insertedName = null;
    /**
     * Receives candidates from editor.canInsert(beforeChild, list); cleared on each prepare so old
     * candidates cannot match.
     */
    private ArrayList list = new ArrayList();

    /**
     * Passed to canInsert in prepareCommand only to ask whether a text node fits; doExecuteCommand
     * inserts a fresh Text instead.
     */
    private static final Text textSample = new Text("#text"); 

    /**
     * Checks that no mark or second selected node exists, determines where
     * the new node is to be inserted and checks that it may be inserted
     * there.
     *
     * @return <code>true</code> if <code>doExecuteCommand()</code> may be safely
     * invoked.
     *
     * @see #doExecuteCommand
     */
    public boolean prepareCommand(Gadget gadget, String param, int selectStart,
        int selectEnd)
    {
        // Resets every field first, so a failed prepare cannot leave an insertion point from an
        // earlier call for doExecuteCommand.
        textNode = null;
        textOffset = -1;

        beforeChild = null;
        insertedField = null;
        insertedName = null;
        list.clear();

        Operation op = null;

        if (param != null) {
            // Only the first word selects the operation; for example "piAfter foo" looks up
            // "piAfter", and doExecuteCommand reads "foo" later.
            int index = param.indexOf(' ');            
            if (index >= 0) {
                param = param.substring(0, index);
            }

            op = (Operation)ops.get(param);
        }

        if (op == null) {
            return false;
        }

        DocumentView docv = (DocumentView)gadget;
        MarkManager markMgr = docv.getMarkManager();
        if (markMgr == null) {
            return false;
        }
        
        // A single selected node is allowed, but a mark or a second selection makes the command
        // unavailable.
        if (markMgr.getMark() != null || markMgr.getSelected2() != null) {
            return false;
        }

        NodeMark selected = markMgr.getSelected();
        TextLocation dot = markMgr.getDot(); // may be null
        Element parent = null;
        Node node = null;

        switch (op.code) {
        case COMMENT_BEFORE:         
        case COMMENT_AFTER:
        case PI_BEFORE:
        case PI_AFTER:
        case TEXT_BEFORE:
        case TEXT_AFTER: 
        case SAME_ELEMENT_BEFORE:
        case SAME_ELEMENT_AFTER:
            // The plain variants work only on an explicit selection.
            if (selected == null) {
                return false;
            }
            
            node = selected.getNode();
            parent = node.getParentElement();
            // A node without a parent element, such as the root, cannot get siblings.
            if (parent == null) {
                return false;
            }
            
            switch (op.code) {
            case COMMENT_BEFORE:
            case PI_BEFORE:
            case TEXT_BEFORE:
            case SAME_ELEMENT_BEFORE:
                beforeChild = node;
                break;

            default: // xxxx_AFTER.
                // The next sibling may be null, meaning the new node is appended after the last
                // child.
                beforeChild = node.getNextSibling();
                break;
            }
            break; // switch(op.code)
            
        case COMMENT_BEFORE_IMPLICIT_NODE:         
        case COMMENT_AFTER_IMPLICIT_NODE:
        case PI_BEFORE_IMPLICIT_NODE:
        case PI_AFTER_IMPLICIT_NODE:
        case TEXT_BEFORE_IMPLICIT_NODE:
        case TEXT_AFTER_IMPLICIT_NODE: 
        case SAME_ELEMENT_BEFORE_IMPLICIT_NODE:
        case SAME_ELEMENT_AFTER_IMPLICIT_NODE:
            // Fall back to the dot when nothing is selected.
            if (selected == null) {
                // The current node becomes the implicit node.
                if (dot == null) {
                    return false;
                }

                node = dot.getTextNode();
            } else {
                node = selected.getNode();
            }
            
            parent = node.getParentElement();
            if (parent == null) {
                return false;
            }
            
            switch (op.code) {
            case COMMENT_BEFORE_IMPLICIT_NODE:         
            case PI_BEFORE_IMPLICIT_NODE:
            case TEXT_BEFORE_IMPLICIT_NODE:
            case SAME_ELEMENT_BEFORE_IMPLICIT_NODE:
                beforeChild = node;
                break;

            default: // xxxx_AFTER_IMPLICIT_NODE.
                beforeChild = node.getNextSibling();
                break;
            }
            break; // switch(op.code)
            
        case COMMENT_BEFORE_IMPLICIT_ELEMENT:         
        case COMMENT_AFTER_IMPLICIT_ELEMENT:
        case PI_BEFORE_IMPLICIT_ELEMENT:
        case PI_AFTER_IMPLICIT_ELEMENT:
        case TEXT_BEFORE_IMPLICIT_ELEMENT:
        case TEXT_AFTER_IMPLICIT_ELEMENT: 
        case SAME_ELEMENT_BEFORE_IMPLICIT_ELEMENT:
        case SAME_ELEMENT_AFTER_IMPLICIT_ELEMENT:
            if (selected == null) {
                // The current element becomes the implicit node.
                if (dot == null) {
                    return false;
                }

                // Uses the element around the dot; it also needs its own parent, checked below, to
                // receive a sibling.
                node = dot.getTextNode().getParentElement();
                if (node == null) {
                    return false;
                }
            } else {
                node = selected.getNode();
            }
            
            parent = node.getParentElement();
            if (parent == null) {
                return false;
            }
            
            switch (op.code) {
            case COMMENT_BEFORE_IMPLICIT_ELEMENT:         
            case PI_BEFORE_IMPLICIT_ELEMENT:
            case TEXT_BEFORE_IMPLICIT_ELEMENT:
            case SAME_ELEMENT_BEFORE_IMPLICIT_ELEMENT:
                beforeChild = node;
                break;

            default: // xxxx_AFTER_IMPLICIT_ELEMENT.
                beforeChild = node.getNextSibling();
                break;
            }
            break; // switch(op.code)
            
        case COMMENT_INTO:
        case PI_INTO: 
        case TEXT_INTO:
            if (selected == null) {
                if (dot == null) {
                    return false;
                }

                // Remember the exact dot position; the new node is inserted at that offset and the
                // text node's parent element is checked.
                textNode = dot.getTextNode();
                textOffset = dot.getOffset();
                parent = textNode.getParentElement();
            } else {
                node = selected.getNode();
                // A selected node must be a childless element; beforeChild stays null, so the new
                // node becomes its only child.
                if (node.getNodeType() != Node.ELEMENT) {
                    return false;
                }
                
                parent = (Element)node;
                if (!parent.hasNoChildren()) {
                    return false;
                }
            }
            break; // switch(op.code)
        }

        boolean ret = true;
        ElementEditor editor = docv.getElementEditor();
        // The queries that follow are asked of the editor after it is given this parent element.
        editor.editElement(parent);

        switch (op.code) {
        case COMMENT_BEFORE:         
        case COMMENT_AFTER:
        case COMMENT_BEFORE_IMPLICIT_NODE:         
        case COMMENT_AFTER_IMPLICIT_NODE:
        case COMMENT_BEFORE_IMPLICIT_ELEMENT:         
        case COMMENT_AFTER_IMPLICIT_ELEMENT:
        case COMMENT_INTO:
        case PI_BEFORE:
        case PI_AFTER:
        case PI_BEFORE_IMPLICIT_NODE:
        case PI_AFTER_IMPLICIT_NODE:
        case PI_BEFORE_IMPLICIT_ELEMENT:
        case PI_AFTER_IMPLICIT_ELEMENT:
        case PI_INTO:
            // Comments and processing instructions only need the parent to be editable; no
            // content-model check is made.
            if (!editor.canEditElement()) {
                ret = false;
            }
            break;

        case TEXT_BEFORE:
        case TEXT_AFTER:
        case TEXT_BEFORE_IMPLICIT_NODE:
        case TEXT_AFTER_IMPLICIT_NODE: 
        case TEXT_BEFORE_IMPLICIT_ELEMENT:
        case TEXT_AFTER_IMPLICIT_ELEMENT:
            // Text must be accepted by the content model and must not end up next to an existing
            // Text node.
            if (!editor.canInsert(beforeChild, textSample) ||
                !checkConsecutiveTexts(parent, beforeChild)) {
                ret = false;
            }
            break;

        case SAME_ELEMENT_BEFORE:
        case SAME_ELEMENT_AFTER:
        case SAME_ELEMENT_BEFORE_IMPLICIT_NODE:
        case SAME_ELEMENT_AFTER_IMPLICIT_NODE:
        case SAME_ELEMENT_BEFORE_IMPLICIT_ELEMENT:
        case SAME_ELEMENT_AFTER_IMPLICIT_ELEMENT:
            // Requires the reference node to be an element; a nonzero result from canInsert means
            // list holds the items allowed at beforeChild.
            if (node.getNodeType() != Node.ELEMENT) {
                ret = false;
            } else if (editor.canInsert(beforeChild, list) != 0) {
                // The reference element's position among its siblings indexes its entry in the
                // parent's structure, giving the field to duplicate; the insertion is refused
                // unless that field is among the allowed items.
                int index = parent.indexOfChild(node);
                insertedField = (Field)editor.getEditedElementStructureInfo()
                    .structure.childNodeItems[index];

                if (list.contains(insertedField)) {
                    insertedName = ((Element)node).getName();
                } else {
                    insertedField = null;
                    ret = false;
                }
            } else {
                ret = false;
            }
            break;

        case TEXT_INTO:
            // With a dot position the check uses the offset; with a selected empty element it uses
            // beforeChild, which is null here.
            if (textNode != null) {
                if (!editor.canInsert(textNode, textOffset, textSample) ||
                    !checkConsecutiveTexts(parent, textNode, textOffset)) {
                    ret = false;
                }
            } else {
                if (!editor.canInsert(beforeChild, textSample) ||
                    !checkConsecutiveTexts(parent, beforeChild)) {
                    ret = false;
                }
            }
            break;
        }

        return ret;
    }

    private static final boolean checkConsecutiveTexts(Element parent, 
        TextNode text, int textOffset)
    {
        // A text node is always refused.
        if (text.getNodeType() == Node.TEXT) {
            // The dot's own node being of type TEXT is refused outright, since the new Text would
            // join it.
            return false;
        }

        Node beforeChild = null;

        // At offset 0 the new node goes before the dot's node, so its neighbours are checked as
        // for inserting before it.
        if (textOffset == 0) {
            beforeChild = text;

        } else if (textOffset == text.getTextLength()) {
            // At the end offset the new node goes before the next sibling, which may be null.
            beforeChild = text.getNextSibling();
        }

        if (beforeChild == null) {
            // A middle offset or a null next sibling yields true without further checks.
            return true;
        }
        
        return checkConsecutiveTexts(parent, beforeChild);
    }

    private static final boolean checkConsecutiveTexts(Element parent, 
        Node beforeChild)
    {
        // Appending: refuse when the parent's last child is a Text, since the two texts would be
        // adjacent.
        if (beforeChild == null) {
            Node lastText = parent.getLastChild();
            if (lastText != null && lastText instanceof Text) {
                // Last child node is a Text.
                return false;
            }

        } else {
            // Inserting before a Text or right after one would also make two consecutive texts.
            if (beforeChild instanceof Text) {
                return false;
            }

            Node before = beforeChild.getPreviousSibling();
            if (before != null && before instanceof Text) {
                return false;
            }
        }

        return true;
    }

    /**
     * If <code>prepareCommand()</code> returned <code>true</code>, then
     * inserts the new node right before <code>beforeChild</code> and move the
     * dot and the SELECTED mark into it.
     *
     * @param docv the document view.
     * @param param the command parameter.
     *
     * @see #prepareCommand
     */
    protected Object doExecuteCommand(DocumentView docv, String param, 
        int x0, int x1)
    {
        Node node = null;

        String name = null;
        // The rest of the parameter after the first space, trimmed, is kept only if it is a valid
        // XML name; for example "piAfter 1x" gives no name, so the target defaults to "target".
        int index = param.indexOf(' ');
        if (index >= 0) {
            name = param.substring(index).trim();
            if (!XMLUtil.isName(name)) {
                name = null;
            }

            param = param.substring(0, index);
        }

        // The lookup relies on prepareCommand having succeeded with the same parameter, so op is
        // found.
        Operation op = (Operation)ops.get(param);

        // SAME_ELEMENT codes create no node here; node stays null and the editor builds the
        // element below.
        switch (op.code) {
        case COMMENT_BEFORE:         
        case COMMENT_AFTER:
        case COMMENT_BEFORE_IMPLICIT_NODE:         
        case COMMENT_AFTER_IMPLICIT_NODE:
        case COMMENT_BEFORE_IMPLICIT_ELEMENT:         
        case COMMENT_AFTER_IMPLICIT_ELEMENT:
        case COMMENT_INTO:
            node = new Comment();
            break;

        case PI_BEFORE:
        case PI_AFTER:
        case PI_BEFORE_IMPLICIT_NODE:
        case PI_AFTER_IMPLICIT_NODE:
        case PI_BEFORE_IMPLICIT_ELEMENT:
        case PI_AFTER_IMPLICIT_ELEMENT:
        case PI_INTO:
            node = new ProcessingInstruction(
                (name == null ? "target" : name));
            break;

        case TEXT_BEFORE:
        case TEXT_AFTER:
        case TEXT_BEFORE_IMPLICIT_NODE:
        case TEXT_AFTER_IMPLICIT_NODE: 
        case TEXT_BEFORE_IMPLICIT_ELEMENT:
        case TEXT_AFTER_IMPLICIT_ELEMENT:
        case TEXT_INTO:
            node = new Text();
            break;    
        }

        MarkManager markMgr = docv.getMarkManager();
        // Batching groups the insertion and the mark changes that follow into one marking update,
        // closed at the end.
        markMgr.beginBatchMarking();

        ElementEditor editor = docv.getElementEditor();

        if (textNode != null) {
            // Insertion at the remembered dot offset; the fields are then cleared so a later
            // execute cannot reuse them.
            editor.insert(textNode, textOffset, node);
            textNode = null;
            textOffset = -1;
        } else {
            if (node != null) {
                editor.insert(beforeChild, node);
            } else {
                // The editor creates the element from the remembered field and name and returns
                // it, so the marks below can target it.
                node = editor.insert(beforeChild, insertedField, insertedName);
                insertedField = null;
                insertedName = null;
            }

            beforeChild = null;
        }

        docv.describeUndo(op.description);
        // The new node becomes the selection and receives the dot, both after the undo description
        // is recorded.
        markMgr.set("SELECTED", node);
        docv.moveDotInto(node);
        markMgr.endBatchMarking();

        return null;
    }
}
