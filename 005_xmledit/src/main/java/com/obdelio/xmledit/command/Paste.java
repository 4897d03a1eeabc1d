package com.obdelio.xmledit.command;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.guiutil.Clipboard;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Pastes the contents of the clipboard: the nodes of its XML code, else its text. The pasted
 * nodes are selected; pasted text is followed by the dot.
 *
 * <pre>
 * Parameter:
 *   to        replaces the selected nodes or the text between the mark and the dot, else
 *             inserts at the dot
 *   into      inserts at the dot
 *   toOrInto  (the default) "to" when something is selected, else "into"
 *   before    inserts before the selected node; may end with [implicitNode] (the text node of
 *             the dot) or [implicitElement] (the element containing the dot)
 *   after     likewise, after the node
 * </pre>
 *
 * <p>Not applicable when the document type does not allow the pasted nodes there.
 */
public class Paste extends RecordableCommand
{
    private static final int TO = 0;
    private static final int INTO = 1;
    private static final int BEFORE = 2;
    private static final int AFTER = 3;

    private Node[] nodes;
    private int op;
    /**
     * The nodes replaced by "to", or the node before (or after) which "before" (or "after")
     * inserts.
     */
    private Node first;
    private Node last;

    private static final String pasteLabel = Msg.msg("P.paste");

    public boolean prepareCommand(Gadget gadget, String param, int x, int y)
    {
        nodes = null;
        first = last = null;

        DocumentView view = (DocumentView) gadget;
        MarkManager markManager = view.getMarkManager();
        String content = (markManager == null) ? null : getContent(view, x, y);
        if (content == null || content.length() == 0) {
            return false;
        }

        String name = (param == null) ? defaultOperation() : param;
        int pos = name.indexOf('[');
        if (pos >= 0) {
            name = name.substring(0, pos);
        }

        NodeMark selected = markManager.getSelected();
        TextLocation dot = markManager.getDot();
        TextLocation mark = markManager.getMark();
        boolean textSelected = dot != null && mark != null &&
            (mark.getTextNode() != dot.getTextNode() || mark.getOffset() != dot.getOffset());

        if ("toOrInto".equals(name)) {
            op = (selected != null || textSelected) ? TO : INTO;
        } else if ("to".equals(name)) {
            op = TO;
        } else if ("into".equals(name)) {
            op = INTO;
        } else if ("before".equals(name) || "after".equals(name)) {
            op = "before".equals(name) ? BEFORE : AFTER;
        } else {
            return false;
        }

        ElementEditor editor = view.getElementEditor();
        nodes = editor.getClipboardSupport().toNodes(content);

        if (op == BEFORE || op == AFTER) {
            Node node;
            if (selected != null) {
                node = CommandUtil.whichNode(op == BEFORE, selected,
                                             markManager.getSelected2());
            } else if (dot != null && param.endsWith("[implicitNode]")) {
                node = dot.getTextNode();
            } else if (dot != null && param.endsWith("[implicitElement]")) {
                node = dot.getTextNode().getParentElement();
                if (node == null) {
                    return false;
                }
            } else {
                return false;
            }
            Element parent = node.getParentElement();
            if (parent == null) {
                return false;
            }
            first = (op == BEFORE) ? node : node.getNextSibling();
            editor.editElement(parent);
            return editor.canInsert(first, nodes);
        }

        if (op == TO && selected != null) {
            NodeMark selected2 = markManager.getSelected2();
            first = CommandUtil.whichNode(true, selected, selected2);
            last = CommandUtil.whichNode(false, selected, selected2);
            Element parent = first.getParentElement();
            if (parent == null) {
                return false;
            }
            editor.editElement(parent);
            return editor.canReplace(first, last, nodes);
        }

        if (dot == null) {
            return false;
        }
        if (op == TO && textSelected) {
            if (!view.getTextEditor().canEdit(mark, dot)) {
                return false;
            }
            dot = mark.isAfter(dot) ? dot : mark;
        } else {
            op = INTO;
        }

        if (isText() && dot.getTextNode() instanceof Text) {
            return dot.getTextNode().isEditable();
        }
        editor.editElement(dot.getTextNode().getParentElement());
        return editor.canInsert(dot.getTextNode(), dot.getOffset(), nodes);
    }

    /**
     * Returns the string to be pasted: the contents of the clipboard.
     */
    protected String getContent(DocumentView view, int x, int y)
    {
        return Clipboard.get(view.getPanel());
    }

    /**
     * Returns the operation used without parameter.
     */
    protected String defaultOperation()
    {
        return "toOrInto";
    }

    private boolean isText()
    {
        return nodes.length == 1 && nodes[0] instanceof Text;
    }

    protected Object doExecuteCommand(DocumentView view, String param, int x, int y)
    {
        MarkManager markManager = view.getMarkManager();
        Document doc = view.getDocument();
        ElementEditor editor = view.getElementEditor();

        markManager.beginBatchMarking();
        doc.beginBatchEditing();

        if (op == BEFORE || op == AFTER) {
            editor.insert(first, nodes);
        } else if (first != null) {
            editor.replace(first, last, nodes);
        } else {
            TextLocation dot = markManager.getDot();
            TextLocation mark = markManager.getMark();
            if (op == TO && mark != null) {
                view.getTextEditor().delete(mark, dot);
            }
            markManager.remove("MARK");
            markManager.remove("SELECTED");
            markManager.remove("SELECTED2");

            if (isText() && dot.getTextNode() instanceof Text) {
                dot.getTextNode().insertText(dot.getOffset(), ((Text) nodes[0]).getText());
                nodes = null;
            } else {
                editor.editElement(dot.getTextNode().getParentElement());
                editor.insert(dot.getTextNode(), dot.getOffset(), nodes);
            }
        }

        doc.endBatchEditing();
        if (nodes != null) {
            view.selectNodeRange(nodes[0], nodes[nodes.length - 1]);
        }
        view.describeUndo(pasteLabel);
        markManager.endBatchMarking();

        nodes = null;
        first = last = null;
        return null;
    }
}
