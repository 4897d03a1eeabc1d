package com.obdelio.xmledit.command;

import com.obdelio.xmledit.dialog.FieldChoice;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doctype.Field;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextEditor;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

import java.util.ArrayList;

/**
 * Converts a node range (or a text range) into a node, or into text.

 * <p>{@link #Convert() Convert} and {@link #Convert(boolean)
 * Convert} implement the conversion of a node range into a node.
 * The new node is described by a {@link FieldChoice}.</p>

 * <p>See {@link ChooseFieldCommand} for a description of <i>command
 * parameter</i>.</p>
 */
public class Convert extends ChooseFieldCommand {
    /**
     * When true, ranges are always wrapped in a new element, even a single selected element, and
     * the Wrap label is used instead of the Convert label.
     */
    protected boolean wrap;

    private TextLocation beginLocation = null;
    private TextLocation endLocation = null;
    private Node child1 = null;
    private Node child2 = null;
    private FieldChoice choice = null;
    /**
     * Receives the candidate fields from canConvert. It is cleared by each preparation and by
     * resetCommand, and refilled by getFieldChoices.
     */
    private ArrayList list = new ArrayList/*Field*/();

    private static final String convertLabel = Msg.msg("C.convert");
    private static final String wrapLabel = Msg.msg("C.wrap");

    /**
     * Constructor.

     * <p><i>command parameter</i> can specify
     * <code>"[implicitNode]"</code> or
     * <code>"[implicitElement]"</code>.</p>
     */
    public Convert()
    {
        this(false);
    }

    /**
     * Constructor.
     *
     * @param wrap if true, this command is Wrap; else it is
     * Convert.
     */
    protected Convert(boolean wrap)
    {
        this.wrap = wrap;
    }

    /**
     * {@inheritDoc}
     *
     * <p><code>prepareCommand</code> determines the node range which
     * is to be converted.</p>
     *
     * <p>If nodes are selected, then the converted node range is
     * <code>[selected, selected2]</code>. If no node is selected, then
     * the range is...</p>
     * <ul>
     * <li><code>[mark, dot]</code> if
     * <code>!dot.equals(mark)</code>.</li>
     *
     * <li>Else, if <code>command param contains
     * [implicitNode]</code>, then the range is
     * <code>[dot.getTextNode(), dot.getTextNode()]</code>.</li>
     *
     * <li>Else, if <code>command param contains
     * [implicitElement]</code>, then the range is
     * <code>[dot.getTextNode().getParentElement(), dot.getTextNode().getParentElement()]</code>.
     * </li>
     *
     * <li>Else, the command is not prepared (= cannot be executed).
     * </li>
     * </ul>
     *
     * <p><code>prepareCommand</code> also parses the operand of
     * this command when it specifies a field choice.</p>
     *
     * @param gadget the source document must be displayed in this
     * <code>DocumentView</code>.
     */
    public boolean prepareCommand(Gadget gadget, String param,
        int keyCode, int mod)
    {
        // Clears the state of the previous preparation, so a failed preparation leaves no stale
        // range and getPreparedFieldChoice returns null.
        beginLocation = null;
        endLocation = null;
        child1 = null;
        child2 = null;
        choice = null;
        list.clear();

        DocumentView view = (DocumentView) gadget;

        MarkManager markManager = view.getMarkManager();
        if(markManager == null) {
            return false;
        }

        NodeMark selected = markManager.getSelected();
        if(selected != null)
        {
            NodeMark selected2 = markManager.getSelected2();
            if(selected2 == null) {
                // A single selected node is treated as the range [selected, selected].
                selected2 = selected;
            }

            child1 = selected.getNode();
            child2 = selected2.getNode();
        } else {
            TextLocation dot = markManager.getDot();
            if(dot == null) {
                return false;
            }

            TextLocation mark = markManager.getMark();
            // A mark at the same position as the dot is an empty text range, so it falls through
            // to the implicit node or element cases.
            if(mark != null && (mark.getTextNode() != dot.getTextNode() ||
                    mark.getOffset() != dot.getOffset()))
            {
                beginLocation = mark;
                endLocation = dot;
            } else {
                // When param holds both keywords, [implicitNode] wins here.
                if(isImplicitNode(param)) {
                    child1 = child2 = dot.getTextNode();
                } else if(isImplicitElement(param)) {
                    child1 = child2 = dot.getTextNode().getParentElement();
                    if(child1 == null) {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        }

        // The conversion is computed relative to this parent element. A range whose first node has
        // no parent element cannot be converted.
        Element parent;
        if(beginLocation != null) {
            parent = beginLocation.getTextNode().getParentElement();
        } else {
            parent = child1.getParentElement();
        }

        if(parent == null) {
            return false;
        }

        String operand = null;
        if(param != null)
        {
            operand = getOperand(param);

            // An operand that does not specify a field choice is ignored, and the command only
            // tests whether any conversion is possible.
            if(operand != null && !CommandUtil.specifiesFieldChoice(operand)) {
                operand = null;
            }
        }

        if(operand == null)
        {
            // Simply want to determine whether we can convert or not.
            int canConvert = canConvert(view, null);
            // 0 means no conversion, 1 means conversion into an element, and 2 means conversion
            // into text is also possible.
            return (canConvert != 0 ? true : false);
        }

        // operand specifies a FieldChoice.

        int canConvert = canConvert(view, list);
        if(canConvert == 0) {
            return false;
        }

        boolean canConvert_text = (canConvert == 2);

        // We don't know yet whether we will convert the elements into a new
        // parent element or into text (canConvert_text). However this is not
        // important at this stage. We just want a FieldChoice for parsing this
        // operand.

        choice = CommandUtil.parseFieldChoice(operand, list,
            canConvert_text, false, parent);
        // Preparation fails when the operand cannot be parsed into a choice, so execution always
        // has a non-null choice.
        return (choice != null);
    }

    /**
     * The keyword may appear anywhere in param, unlike Copy, where it must come first.
     */
    private static final boolean isImplicitNode(String param)
    {
        return (param != null && param.indexOf("[implicitNode]") >= 0);
    }

    private static final boolean isImplicitElement(String param)
    {
        return (param != null && param.indexOf("[implicitElement]") >= 0);
    }

    /**
     * The operand is the trimmed text after the last ']'. For example, "[implicitElement]  para "
     * gives "para", and a param without ']' is used whole. A blank result gives null.
     */
    private static final String getOperand(String param)
    {
        int pos = param.lastIndexOf(']');
        String operand;

        if(pos < 0) {
            operand = param;
        } else {
            operand = param.substring(pos+1);
        }

        operand = operand.trim();
        if(operand.length() == 0) {
            operand = null;
        }

        return operand;
    }

    /**
     * Returns 0, 1 or 2. When list is non-null it is filled with the fields allowed for the new
     * node. A result of 2 only tells that conversion to text is possible; it ignores whether
     * wrapping is.
     */
    private int canConvert(DocumentView view, ArrayList/*Field*/ list)
    {
        int result;

        if(beginLocation != null)
        {
            result = view.getTextEditor().
                canConvert(beginLocation.getTextNode(), beginLocation.getOffset(),
                endLocation.getTextNode(), endLocation.getOffset(), list);
        } else {
            Element parent = child1.getParentElement();

            ElementEditor editor = view.getElementEditor();
            // The element editor must point to the parent before asking about its children.
            editor.editElement(parent);

            boolean canWrap;
            // This test must stay the same as the one in doExecuteCommand. A lone element, when
            // not wrapping, is converted in place; any other range is wrapped.
            if(child1 == child2 && child1 instanceof Element && !wrap) {
                canWrap = editor.canConvert((Element)child1, list);
            } else {
                canWrap = editor.canWrap(child1, child2, list);
            }

            boolean canWrapText = editor.canConvertToText(child1, child2);

            if(canWrapText) {
                result = 2;
            } else {
                result = (canWrap ? 1 : 0);
            }
        }

        return result;
    }

    /**
     * Returns the <code>FieldChoice</code> set up during the
     * past call to {@link #prepareCommand
     * prepareCommand(Gadget,String,int,int)}.
     *
     * @return this command's <code>FieldChoice</code> or null.
     */
    public FieldChoice getPreparedFieldChoice() {
        return choice;
    }

    /**
     * {@inheritDoc}
     *
     * <p>The choices are computed relative to the parent element of
     * the node range (or text range) to be converted.</p>
     */
    public ChooseFieldCommand.FieldChoices
        getFieldChoices(DocumentView view, String param,
            boolean checkFieldAcceptance, boolean checkForeignElements)
    {
        Field[] possible = null;
        boolean canConvertToText;

        // Relies on the range set by the last prepareCommand. Without it, child1 is null and no
        // text range exists.
        int canConvert = canConvert(view, list);
        canConvertToText = (canConvert == 2);
        possible = (Field[])list.toArray(NO_FIELDS);

        Element parent;
        if(beginLocation != null) {
            parent = beginLocation.getTextNode().getParentElement();
        } else {
            parent = child1.getParentElement();
        }

        FieldChoice[] choices = FieldChoice.list(
            possible, canConvertToText, checkFieldAcceptance, false, parent);
        return new ChooseFieldCommand.FieldChoices(wrap ? wrapLabel : convertLabel,
                choices, parent);
    }

    /**
     * Performs the conversion, records it in the undo and command
     * histories and selects the resulting node, if any.
     */
    protected void doExecuteCommand(DocumentView view, String param,
        FieldChoice choice)
    {
        Node result = null;

        MarkManager markManager = view.getMarkManager();
        // Mark changes stay batched until endBatchMarking at the end of this method.
        markManager.beginBatchMarking();

        if(beginLocation != null)
        {
            TextEditor editor = view.getTextEditor();
            if(choice.text) {
                result = editor.convertToText(beginLocation, endLocation);
            } else {
                result = editor.convert(beginLocation, endLocation,
                    choice.field, choice.name);
            }
        } else {
            ElementEditor editor = view.getElementEditor();
            if(choice.text) {
                result = editor.convertToText(child1, child2);
            } else if(child1 == child2 && child1 instanceof Element &&
                    !wrap)
            {
                result = editor.convert((Element)child1,
                    choice.field, choice.name);
            } else {
                result = editor.wrap(child1, child2, choice.field, choice.name);
            }
        }

        String label;
        label = (wrap ? wrapLabel : convertLabel);

        view.describeUndo(label);

        // The recorded parameter holds the chosen field, so replaying the command does not ask
        // again.
        view.addToCommandHistory(this, makeParameter(param, choice), label);

        // The old range no longer exists, so only SELECTED, set below, describes the new state.
        markManager.remove("MARK");
        markManager.remove("SELECTED2");

        // The edit may return a node that is no longer in the document. Selecting it or moving the
        // dot into it would point outside the document.
        if(result != null && result.getDocument() == null) {
            // result is no longer part of the document
            result = null;
        }
        if(result == null) {
            markManager.remove("SELECTED");
        } else {
            markManager.set("SELECTED", result);
            view.moveDotInto(result);
        }

        markManager.endBatchMarking();
    }

    /**
     * Keeps only the implicit keyword of param, followed by the formatted choice. Any other text
     * in param is dropped.
     */
    protected String makeParameter(String param, FieldChoice choice)
    {
        StringBuffer buf = new StringBuffer();

        if(isImplicitNode(param)) {
            buf.append("[implicitNode] ");
        } else if(isImplicitElement(param)) {
            buf.append("[implicitElement] ");
        }

        buf.append(CommandUtil.formatFieldChoice(choice));

        return buf.toString();
    }

    /**
     * Releases internal resources.
     */
    public void resetCommand()
    {
        // Drops references to nodes and locations of the edited document.
        beginLocation = null;
        endLocation = null;
        child1 = null;
        child2 = null;
        choice = null;
        list.clear();
    }
}
