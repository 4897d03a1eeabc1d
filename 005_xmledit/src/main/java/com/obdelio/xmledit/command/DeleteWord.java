/*
 * prepareCommand works out what to delete and doExecuteCommand deletes it, so prepareCommand must
 * run first; the begin and end fields it sets are read by doExecuteCommand. When the mark and the
 * dot differ, the view's text editor deletes the text between them. Otherwise the span comes from
 * scanning from the dot over white space and then over non-space characters, inside the dot's text
 * node only. The mark and selection marks are removed in the same batch of marking.
 */
package com.obdelio.xmledit.command;

import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.xmlutil.XMLUtil;

/**
 * Deletes the word after the dot (with the white space before it), or before the dot when the
 * parameter is "backwards", in the text node of the dot. Deletes the text between the mark and
 * the dot when the mark is set.
 */
public class DeleteWord extends RecordableCommand
{
    private int begin;
    private int end;

    private static final String deleteWordLabel = Msg.msg("DW.deleteWord");

    public boolean prepareCommand(Gadget gadget, String param, int x, int y)
    {
        DocumentView view = (DocumentView) gadget;
        MarkManager markManager = view.getMarkManager();
        if (markManager == null) {
            return false;
        }

        TextLocation dot = markManager.getDot();
        if (dot == null) {
            return false;
        }

        TextLocation mark = markManager.getMark();
        if (mark != null && (mark.getTextNode() != dot.getTextNode() ||
                             mark.getOffset() != dot.getOffset())) {
            // A mark that differs from the dot takes precedence, and begin and end are then left
            // as they were.
            return view.getTextEditor().canEdit(mark, dot);
        }

        TextNode text = dot.getTextNode();
        begin = end = dot.getOffset();
        if ("backwards".equals(param)) {
            // Backwards skips the spaces just before the dot, then the word before them; e.g. in
            // "ab cd  " with the dot at 7, begin becomes 3 and "cd  " is deleted.
            while (begin > 0 && XMLUtil.isXMLSpace(text.getTextChar(begin - 1))) {
                --begin;
            }
            while (begin > 0 && !XMLUtil.isXMLSpace(text.getTextChar(begin - 1))) {
                --begin;
            }
        } else {
            // Forwards skips the spaces after the dot, then the word after them, stopping at the
            // node's end.
            while (end < text.getTextLength() && XMLUtil.isXMLSpace(text.getTextChar(end))) {
                ++end;
            }
            while (end < text.getTextLength() && !XMLUtil.isXMLSpace(text.getTextChar(end))) {
                ++end;
            }
        }
        // Not applicable at the node's start (backwards) or end (forwards), or when the node is
        // not editable.
        return (begin < end && text.isEditable());
    }

    protected Object doExecuteCommand(DocumentView view, String param, int x, int y)
    {
        MarkManager markManager = view.getMarkManager();
        markManager.beginBatchMarking();

        TextLocation dot = markManager.getDot();
        TextLocation mark = markManager.getMark();
        // Uses the same test as prepareCommand, so the branch matches the one that was prepared.
        if (mark != null && (mark.getTextNode() != dot.getTextNode() ||
                             mark.getOffset() != dot.getOffset())) {
            view.getTextEditor().delete(mark, dot);
        } else {
            dot.getTextNode().deleteText(begin, end - begin);
        }
        markManager.remove("MARK");
        markManager.remove("SELECTED");
        markManager.remove("SELECTED2");

        view.describeUndo(deleteWordLabel);
        markManager.endBatchMarking();
        return null;
    }
}
