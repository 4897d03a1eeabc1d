package com.obdelio.xmledit.command;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextEditor;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Joins the selected element, its next sibling element or the implicit
 * element.
 *
 * <p>Output: <code>null</code>.</p>
 *
 * @see #prepareCommand
 * @see #doExecuteCommand
 */
public class Join extends RecordableCommand
{
    private Element joinElement;

    /**
     * Resolved once, when the class is loaded.
     */
    private static final String joinLabel = Msg.msg("J.join");

    /**
     * Checks that no mark or second selected node exists and that the element
     * to be joined can be joined.
     *
     * @return <code>true</code> if <code>doExecuteCommand()</code> may be safely
     * invoked.
     *
     * @see #doExecuteCommand
     */
    public boolean prepareCommand(Gadget gadget, String param, int selectStart,
        int selectEnd)
    {
        joinElement = null;

        DocumentView docv = (DocumentView)gadget;
        
        MarkManager markMgr = docv.getMarkManager();
        if (markMgr == null) {
            return false;
        }
        
        // A mark or a second selected node makes the element to join ambiguous.
        if (markMgr.getMark() != null || markMgr.getSelected2() != null) {
            return false;
        }
        
        NodeMark selected = markMgr.getSelected();
        if (selected == null) {
            // Without a selection, only parameters ending in "[implicitElement]" fall back to the
            // element containing the dot.
            if (!isImplicitElement(param)) {
                return false;
            }

            // The implicit element becomes the current node.
            TextLocation dot = markMgr.getDot();
            if (dot == null) {
                return false;
            }

            joinElement = dot.getTextNode().getParentElement();
            if (joinElement == null) {
                return false;
            }

        } else {
            Node node = selected.getNode();
            if (!(node instanceof Element)) {
                return false;
            }

            joinElement = (Element)node;
        }

        // Parameters starting with "after" target the next sibling instead. It must be an element,
        // and canJoin is then asked about that sibling.
        if (isAfter(param)) {
            Node nextSibling = joinElement.getNextSibling();
            if (nextSibling == null || 
                !(nextSibling instanceof Element)) {
                return false;
            }

            joinElement = (Element)nextSibling;
        }

        TextEditor editor = docv.getTextEditor();
        return editor.canJoin(joinElement);
    }

    private static final boolean isImplicitElement(String param)
    {
        return param != null && param.endsWith("[implicitElement]");
    }

    private static final boolean isAfter(String param)
    {
        return param != null && param.startsWith("after");
    }

    /**
     * If <code>prepareCommand()</code> returned <code>true</code>, then joins
     * the element remembered by the last successful call to
     * <code>prepareCommand()</code>. Moves the dot and the SELECTED mark into
     * the resulting node.
     *
     * @param docv the document view.
     * @param param the command parameter.
     *
     * @see #prepareCommand
     */
    protected Object doExecuteCommand(DocumentView docv, String param, 
        int x0, int x1)
    {
        MarkManager markMgr = docv.getMarkManager();
        markMgr.beginBatchMarking();

        TextEditor editor = docv.getTextEditor();
        // The node returned by join receives both the SELECTED mark and the dot.
        Node node = editor.join(joinElement);

        docv.describeUndo(joinLabel);
        markMgr.set("SELECTED", node);
        docv.moveDotInto(node);

        markMgr.endBatchMarking();
        // Cleared so that a stale element is never joined twice.
        joinElement = null;

        return null;
    }
}
