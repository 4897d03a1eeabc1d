/*
 * Selects a range of one text node around a position, then updates the system selection. With
 * non-negative x and y the position comes from pickText at the mouse, otherwise from the dot.
 * prepareCommand fills position, begin and end, and doExecuteCommand uses them, so it must follow
 * a successful prepareCommand.
 */
package com.obdelio.xmledit.command;

import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.xmlutil.XMLUtil;

/**
 * Selects the text around the dot or, when a position is given (e.g. a double click), around
 * the text found there.
 *
 * <p>Parameter: <code>word</code> (the default) selects the word, <code>textNode</code> all
 * the text of the text node.
 */
public class SelectText extends RecordableCommand
{
    /**
     * Reused across runs; prepareCommand overwrites its text and offset each time.
     */
    private TextOffset position = new TextOffset();
    private int begin;
    private int end;

    public boolean prepareCommand(Gadget gadget, String param, int x, int y)
    {
        DocumentView view = (DocumentView) gadget;
        MarkManager markManager = view.getMarkManager();
        if (markManager == null) {
            return false;
        }

        if (x >= 0 && y >= 0) {
            if (!view.pickText(x, y, position)) {
                return false;
            }
        } else {
            TextLocation dot = markManager.getDot();
            if (dot == null) {
                return false;
            }
            position.text = dot.getTextNode();
            position.offset = dot.getOffset();
        }

        TextNode text = position.text;
        if ("textNode".equals(param)) {
            begin = 0;
            end = text.getTextLength();
        } else if (param == null || "word".equals(param)) {
            // Both ends grow outward from the offset until XML white space or a node edge.
            // Example: in "ab cd" at offset 4, begin stops at 3 (index 2 is a space) and end at 5,
            // selecting "cd".
            begin = end = position.offset;
            while (begin > 0 && !XMLUtil.isXMLSpace(text.getTextChar(begin - 1))) {
                --begin;
            }
            while (end < text.getTextLength() && !XMLUtil.isXMLSpace(text.getTextChar(end))) {
                ++end;
            }
        } else {
            return false;
        }
        // An empty range makes the command inapplicable, e.g. an offset between two spaces or an
        // empty text node.
        return (begin < end);
    }

    protected Object doExecuteCommand(DocumentView view, String param, int x, int y)
    {
        view.selectText(position.text, begin, position.text, end);
        // The mark and dot read here are the ones selectText has just set around the range.
        CommandUtil.updateSystemSelection(view, view.getMarkManager().getMark(),
                                          view.getMarkManager().getDot());
        return null;
    }
}
