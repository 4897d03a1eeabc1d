package com.obdelio.xmledit.command;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Splits at the dot the innermost element containing it which can be split (see
 * {@link com.obdelio.xmledit.edit.TextEditor#findSplit TextEditor.findSplit}). The dot moves
 * into the second part.
 *
 * <p>Not applicable when the mark or a node selection is set. Parameter: none.
 */
public class Split extends RecordableCommand
{
    private Element element;
    private TextNode text;
    private int offset;

    private static final String splitLabel = Msg.msg("S.split");

    public boolean prepareCommand(Gadget gadget, String param, int x, int y)
    {
        element = null;
        text = null;

        DocumentView view = (DocumentView) gadget;
        MarkManager markManager = view.getMarkManager();
        if (markManager == null || markManager.getMark() != null ||
            markManager.getSelected() != null || markManager.getSelected2() != null) {
            return false;
        }

        TextLocation dot = markManager.getDot();
        if (dot == null) {
            return false;
        }

        text = dot.getTextNode();
        offset = dot.getOffset();
        element = view.getTextEditor().findSplit(text);
        return (element != null);
    }

    protected Object doExecuteCommand(DocumentView view, String param, int x, int y)
    {
        executeSplit(view, element, text, offset);
        element = null;
        text = null;
        return null;
    }

    /**
     * Splits <code>element</code> at an offset of its descendant <code>text</code> and moves
     * the dot to the beginning of the second part.
     */
    public static void executeSplit(DocumentView view, Element element, TextNode text,
                                    int offset)
    {
        MarkManager markManager = view.getMarkManager();
        markManager.beginBatchMarking();

        Element second = view.getTextEditor().split(element, text, offset);
        view.describeUndo(splitLabel);

        markManager.remove("MARK");
        markManager.remove("SELECTED");
        markManager.remove("SELECTED2");
        view.moveDotInto(second);

        markManager.endBatchMarking();
    }
}
