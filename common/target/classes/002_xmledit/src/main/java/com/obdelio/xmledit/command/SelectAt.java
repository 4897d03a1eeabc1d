package com.obdelio.xmledit.command;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Select text with the mouse: "begin" moves the caret to the given point,
 * "extend" and "end" drag the selection, any other argument extends the
 * selection to the given point.
 */
public class SelectAt extends RecordableCommand implements RecordMacro.Abort
{
    public SelectAt()
    {
    }

    // variables
    //////////////////////////////////////////////////////////////////////

    private TextOffset textOffset = new TextOffset();
    private boolean extendingSelection;
    private boolean updateSystemSelection;

    // operations
    //////////////////////////////////////////////////////////////////////

    /*VIRTUAL*/ public boolean prepareCommand(Gadget gadget, String args,
        int x, int y)
    {
        textOffset.text = null;

        DocumentView view = (DocumentView) gadget;
        Document document = view.getDocument();
        if(document == null)
            return false;

        return true;
    }

    /*VIRTUAL*/ protected Object doExecuteCommand(DocumentView view,
        String args, int x, int y)
    {
        MarkManager markManager = view.getMarkManager();

        TextLocation dot = markManager.getDot();
        // Without a caret, "begin" selects the node at the point and every other argument does
        // nothing.
        if(dot == null) {
            if("begin".equals(args))
                view.executeCommand("selectNodeAt", null, x, y);

            return null;
        }

        if("begin".equals(args)) {
            extendingSelection = false;
            updateSystemSelection = false;

            // Find the Text object at x, y.
            if(! view.pickText(x, y, textOffset))
                return null;

            // The three removals and the caret move are batched into a single change.
            markManager.beginBatchMarking();

            markManager.remove("MARK");
            markManager.remove("SELECTED");
            markManager.remove("SELECTED2");

            dot.moveTo(textOffset.text, textOffset.offset);

            markManager.endBatchMarking();

            // Now "extend" may drag the selection.
            extendingSelection = true;
        } else if("extend".equals(args)) {
            if(extendingSelection)
                this.selectTo(view, markManager, dot, x, y);
        } else if("end".equals(args)) {
            // An "end" with no active drag is treated as a click that selects a node. The system
            // selection is updated once here, not on every drag step.
            if(extendingSelection) {
                extendingSelection = false;

                if(updateSystemSelection) {
                    // The selection was extended.

                    updateSystemSelection = false;
                    CommandUtil.updateSystemSelection(view,
                        markManager.getMark(), dot);
                    markManager.notifyContextChangeListeners();
                }
            } else
                view.executeCommand("selectNodeAt", null, x, y);
        } else {
            // Any other argument extends the selection once to the point and ends any drag.
            extendingSelection = false;
            updateSystemSelection = false;

            this.selectTo(view, markManager, dot, x, y);
            if(updateSystemSelection) {
                updateSystemSelection = false;
                CommandUtil.updateSystemSelection(view,
                    markManager.getMark(), dot);
                markManager.notifyContextChangeListeners();
            }
        }

        return null;
    }

    private void selectTo(DocumentView view, MarkManager markManager,
        TextLocation dot, int x, int y)
    {
        view.makeRectangleVisible(x, y, 1, 1);

        if(! view.pickText(x, y, textOffset)) {
            // No text at x, y.
            return;
        }

        markManager.beginBatchMarking();

        TextLocation mark = markManager.getMark();
        // Without a mark the selection is anchored at the current caret, and any node selection is
        // dropped.
        if(mark == null) {
            markManager.remove("SELECTED");
            markManager.remove("SELECTED2");
            mark = markManager.add("MARK",
                dot.getTextNode(), dot.getOffset());
        }

        dot.moveTo(textOffset.text, textOffset.offset);

        // A mark that equals the dot is removed, so no empty selection remains.
        if(mark.getTextNode() == dot.getTextNode() &&
            mark.getOffset() == dot.getOffset())
            mark.remove();

        markManager.endBatchMarking();

        // Set even when the mark was just removed, so the system selection also follows a
        // collapsed selection.
        updateSystemSelection = true;
    }
}
