package com.obdelio.xmledit.command;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Inserts a character in the document at the dot or the marks, replacing the
 * current selection or the mark range, if any; or splits the element at the
 * dot if the command parameter is "\n".
 *
 * <p>Output: <code>null</code>.</p>
 *
 * @see #prepareCommand
 * @see #doExecuteCommand
 */
public class InsertControlCharOrSplit extends InsertControlChar
{
    /**
     * Looked up and cached on the first split.
     */
    private Split splitCommand = null;
    private Element splitElement = null;
    private TextNode splitText = null;
    private int splitOffset = 0;

    /**
     * Checks the two following preconditions:
     *
     * <ul>
     * <li>a character can be inserted in the document at the dot or the marks;
     * or the command parameter is "\n" and
     * <li>the element which contains the dot can be split.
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
        // Cleared on every call so that a split target from an earlier call is never reused.
        // doExecuteCommand relies on a null splitElement to choose plain character insertion.
        splitElement = null;
        splitText = null;
        splitOffset = -1;

        // Ordinary insertion takes precedence. A split is considered only when the inherited check
        // refuses the parameter.
        if (super.prepareCommand(gadget, param, -1, -1)) {
            return true;
        }

        // Only a parameter that is exactly one newline character can fall back to splitting.
        if (param != null && param.length() == 1 && param.charAt(0) == '\n') {
            return prepareSplit((DocumentView)gadget);
        }

        return false;
    }

    private boolean prepareSplit(DocumentView docv)
    {
        MarkManager markMgr = docv.getMarkManager();
        if (markMgr == null) {
            return false;
        }
        
        // Splitting needs the dot alone, so any mark or selected node refuses the split.
        if (markMgr.getMark() != null ||
            markMgr.getSelected() != null || markMgr.getSelected2() != null) {
            return false;
        }

        TextLocation dot = markMgr.getDot();
        if (dot == null) {
            return false;
        }

        // The text node and offset are captured now and used unchanged by doExecuteCommand.
        splitText = dot.getTextNode();
        splitOffset = dot.getOffset();
        splitElement = docv.getTextEditor().findSplit(splitText);

        return splitElement != null;
    }

    /**
     * If <code>prepareCommand()</code> returned <code>true</code> and the
     * command parameter "is a character", then inserts the character at the dot
     * or the marks, replacing the current selection or the mark range, if any.
     * Otherwise, if the command parameter is "\n", splits the element which
     * contains the dot.
     *
     * @param docv the document view.
     * @param param the command parameter.
     *
     * @see #prepareCommand
     */
    protected Object doExecuteCommand(DocumentView docv, String param, 
        int x0, int x1)
    {
        // A null element means prepareCommand accepted the parameter as a character to insert.
        if (splitElement == null) {
            super.doExecuteCommand(docv, param, -1, -1);

        } else {
            if (splitCommand == null) {
                splitCommand = (Split)Commands.getCommand("split");
            }

            Split.executeSplit(docv, splitElement, splitText, splitOffset);

            // Reset after splitting so that a later execution without a new prepareCommand inserts
            // instead of splitting again.
            splitElement = null;
            splitText = null;
            splitOffset = -1;
        }
        
        return null;
    }
}
