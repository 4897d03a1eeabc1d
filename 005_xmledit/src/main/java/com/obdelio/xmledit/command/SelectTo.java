package com.obdelio.xmledit.command;

import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Moves the dot as {@link MoveDotTo} does (same parameter), extending the text selection: the
 * mark is set at the former position of the dot when there is no mark.
 */
public class SelectTo extends MoveDotTo
{
    protected Object doExecuteCommand(DocumentView view, String param, int x, int y)
    {
        super.doExecuteCommand(view, param, x, y);

        MarkManager markManager = view.getMarkManager();
        CommandUtil.updateSystemSelection(view, markManager.getMark(), markManager.getDot());
        return null;
    }

    protected void moveDot(DocumentView view, MarkManager markManager, TextLocation dot,
                           TextNode text, int offset)
    {
        TextLocation mark = markManager.getMark();
        if (mark == null) {
            markManager.remove("SELECTED");
            markManager.remove("SELECTED2");
            mark = markManager.set("MARK", dot.getTextNode(), dot.getOffset());
        }

        dot.moveTo(text, offset);

        // A mark that equals the dot is removed, so no empty selection remains.
        if (mark.getTextNode() == dot.getTextNode() && mark.getOffset() == dot.getOffset()) {
            mark.remove();
        }
    }
}
