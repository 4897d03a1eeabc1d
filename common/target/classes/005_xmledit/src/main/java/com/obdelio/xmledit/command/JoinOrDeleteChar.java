package com.obdelio.xmledit.command;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextEditor;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Does the same thing as the <code>DeleteChar</code> command unless the dot is
 * located at the beginning or the end of a text node included in an element
 * that can be joined with an adjacent element.
 *
 * <p>Output: <code>null</code>.</p>
 *
 * @see #prepareCommand
 * @see #doExecuteCommand
 */
public class JoinOrDeleteChar extends DeleteChar
{
    /**
     * A non-null joinElement tells doExecuteCommand to join rather than delete a character.
     */
    private Element joinElement = null;
    private int dotPosition = -1;

    private static final String joinLabel = Msg.msg("J.join");

    /**
     * Calls <code>DeleteChar#prepareCommand()</code> unless both of the two
     * following preconditions are satisfied:
     *
     * <ul>
     * <li>the dot is located at the beginning (parameter "backwards") or the
     * end (any other parameter) of a text node and
     * <li>the element which contains this text node can be joined with an
     * adjacent element.
     * </ul>
     *
     * @return <code>true</code> if <code>doExecuteCommand()</code> may be safely
     * invoked.
     *
     * @see #doExecuteCommand
     */
    public boolean prepareCommand(Gadget gadget, String param, int selectStart,
        int selectEnd)
    {
        DocumentView docv = (DocumentView)gadget;

        // Joining is tried first. Only the exact parameter "backwards" selects the backward
        // direction, and every other value, null included, means forward.
        if (prepareJoin(docv, "backwards".equals(param))) {
            return true;
        }
        
        return super.prepareCommand(gadget, param, -1, -1);
    }

    private boolean prepareJoin(DocumentView docv, boolean backwards)
    {
        joinElement = null;
        dotPosition = -1;

        MarkManager markMgr = docv.getMarkManager();
        if (markMgr == null) {
            return false;
        }
        
        TextLocation dot = markMgr.getDot();
        if (dot == null) {
            return false;
        }

        TextNode text = dot.getTextNode();
        // Only Text nodes qualify. Other TextNode kinds always fall back to character deletion.
        if (!(text instanceof Text)) {
            return false;
        }

        int offset = dot.getOffset();
        // Backwards needs offset 0 and forward needs the end of the text, e.g. offset 3 in "abc".
        // Any other offset falls back to DeleteChar.
        if ((backwards && offset != 0) || 
            (!backwards && offset != text.getTextLength())) {
            return false;
        }

        // Any mark or selected node falls back to DeleteChar.
        if (markMgr.getMark() != null || markMgr.getSelected() != null || 
            markMgr.getSelected2() != null) {
            return false;
        }

        TextEditor editor = docv.getTextEditor();
        if (backwards) {
            joinElement = editor.findJoinBefore((Text)text, offset);
        } else {
            joinElement = editor.findJoinAfter((Text)text, offset);
        }

        if (joinElement != null) {
            if (backwards) {
                // A backward join changes what precedes the dot, so its position is counted from
                // the end. A forward join counts from the beginning.
                dotPosition = dot.getPositionFromEnd();
            } else {
                dotPosition = dot.getPositionFromBegin();
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * If <code>prepareCommand()</code> returned <code>true</code>, then joins
     * the element remembered by the last successful call to
     * <code>prepareCommand()</code>. Restores the dot at the same position it
     * had before joining the element.
     *
     * @param docv the document view.
     * @param param the command parameter.
     *
     * @see #prepareCommand
     */
    protected Object doExecuteCommand(DocumentView docv, String param, 
        int x0, int x1)
    {
        if (joinElement == null) {
            super.doExecuteCommand(docv, param, -1, -1);

        } else {
            MarkManager markMgr = docv.getMarkManager();
            markMgr.beginBatchMarking();

            TextEditor editor = docv.getTextEditor();
            editor.join(joinElement);

            docv.describeUndo(joinLabel);
            // SELECTED is removed instead of moved, and the dot is restored to its previous
            // position instead of being moved into the joined node.
            markMgr.remove("SELECTED");

            TextLocation dot = markMgr.getDot(); // may be null.

            if (dot != null) {
                // param must match the one given to prepareCommand. Otherwise dotPosition is
                // applied from the wrong side.
                if ("backwards".equals(param)) {
                    dot.setPositionFromEnd(dotPosition);
                } else {
                    dot.setPositionFromBegin(dotPosition);
                }
            }

            markMgr.endBatchMarking();
            joinElement = null;
            dotPosition = -1;
        }
        
        return null;
    }
}
