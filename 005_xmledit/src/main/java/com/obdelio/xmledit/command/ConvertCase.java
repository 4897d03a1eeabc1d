/*
 * Changes the letter case of text, in one of three ways: lower case, upper case, or capitalising
 * the first letter of each word. prepareCommand reads the parameter ("lower", "upper" or
 * "capital") and works out which text to change. That text is the whole of a single selected node,
 * the text between the mark and the dot, or the word that starts at the dot. It stores the result
 * in the begin and end fields, and doExecuteCommand uses those fields to rewrite the text, clear
 * the selection marks and move the dot. doExecuteCommand then resets the fields, so each execution
 * needs a successful prepareCommand before it.
 */
package com.obdelio.xmledit.command;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.doc.Traversal;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextCollector;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.TextRange;
import com.obdelio.xmledit.edit.TextRangeList;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.xmlutil.XMLUtil;

public class ConvertCase extends RecordableCommand {
    public static final int LOWER = 0;
    public static final int UPPER = 1;
    public static final int CAPITAL = 2;

    /**
     * Stays -1 until a parameter is recognised; after that it only ever holds LOWER, UPPER or
     * CAPITAL.
     */
    private int conversion = -1;

    /**
     * Range fields are set by prepareCommand; a null node and an offset of -1 mean no range is
     * prepared.
     */
    private TextNode beginText = null;
    private int beginOffset = -1;
    private TextNode endText = null;
    private int endOffset = -1;

    public ConvertCase() {
    }

    public boolean prepareCommand(Gadget gadget, String param, int keyCode, int mod)
    {
        beginText = null;
        beginOffset = -1;
        endText = null;
        endOffset = -1;

        DocumentView view = (DocumentView)gadget;

        MarkManager markManager = view.getMarkManager();
        if(markManager == null) {
            return false;
        }

        if("lower".equals(param)) {
            conversion = LOWER;
        } else if("upper".equals(param)) {
            conversion = UPPER;
        } else if("capital".equals(param)) {
            conversion = CAPITAL;
        } else {
            return false;
        }

        NodeMark selected = markManager.getSelected();
        if(selected != null)
        {
            Node node = selected.getNode();

            NodeMark selected2 = markManager.getSelected2();
            // A selection of two different nodes is refused; only one node, or a second mark on
            // the same node, is accepted.
            if(selected2 != null && selected2.getNode() != node) {
                return false;
            }

            // The range starts at offset 0 of the first text node found by a forward traversal of
            // the node, and ends past the last character of the text node found by a backward
            // traversal.
            beginText = (TextNode)Traversal.traverse(node,
                Traversal.textNodeFinder);
            if(beginText == null) {
                return false;
            }

            beginOffset = 0;

            endText = (TextNode)Traversal.traverseBackwards(node,
                Traversal.textNodeFinder);
            endOffset = endText.getTextLength();

            // A selected node whose only text is empty gives an empty range, which is refused.
            if(beginText == endText && beginOffset == endOffset) {
                return false;
            }
        } else {
            TextLocation dot = markManager.getDot();
            if(dot == null) {
                return false;
            }

            beginText = dot.getTextNode();
            beginOffset = dot.getOffset();

            TextLocation mark = markManager.getMark();
            if(mark != null) {
                endText = mark.getTextNode();
                endOffset = mark.getOffset();
            } else {
                endText = beginText;
                endOffset = beginOffset;
            }

            if(beginText == endText) {
                // With no range, the range grows from the dot to the next XML space. For "foo bar"
                // with the dot at 4, endOffset goes from 4 to 7 and covers "bar". With the dot at
                // 3, on the space, nothing is covered and the command is refused.
                if(beginOffset == endOffset) {
                    // Select current word.
                    int max = beginText.getTextLength();
                    while(endOffset < max &&
                            !XMLUtil.isXMLSpace(beginText.getTextChar(endOffset)))
                    {
                        ++endOffset;
                    }

                    if(endOffset == beginOffset) {
                        return false;
                    }
                } else if(beginOffset > endOffset) {
                    // Puts the offsets in ascending order, because convertCase is given endOffset
                    // - beginOffset as a count.
                    int tmp = beginOffset;
                    beginOffset = endOffset;
                    endOffset = tmp;
                }
            }
        }

        return view.getTextEditor().canEdit(beginText, beginOffset,
            endText, endOffset);
    }

    protected Object doExecuteCommand(DocumentView view, String param,
        int keyCode, int mod)
    {
        MarkManager markManager = view.getMarkManager();
        markManager.beginBatchMarking();

        boolean moveToBegin = false;

        if(beginText == endText) {
            // A case mapping can change the length of the text (for example, "ß" becomes "SS" in
            // upper case), so endOffset moves by the difference to stay after the converted text.
            int oldLength = beginText.getTextLength();
            convertCase(beginText, beginOffset, endOffset - beginOffset);
            endOffset += beginText.getTextLength() - oldLength;
        } else {
            Document doc = view.getDocument();
            // Groups the separate per-node replacements into one batch edit.
            doc.beginBatchEditing();

            TextRangeList list = new TextRangeList();
            TextCollector textCollector = new TextCollector();
            // When collect returns 2, the dot ends at the beginning of the range instead of its
            // end.
            moveToBegin = (textCollector.collect(beginText, beginOffset,
                endText, endOffset, list) == 2);

            TextRange[] textRanges = list.list;
            int size = list.size;

            for(int i = 0; i < size; ++i) {
                TextRange textRange = textRanges[i];
                int oldLength = textRange.text.getTextLength();
                convertCase(textRange.text, textRange.offset, textRange.count);
                int delta = textRange.text.getTextLength() - oldLength;
                // Shifts a bound only when it lies in the same node and after the piece just
                // rewritten, so it keeps pointing at the same character.
                if(textRange.text == endText && textRange.offset < endOffset) {
                    endOffset += delta;
                }
                if(textRange.text == beginText && textRange.offset < beginOffset) {
                    beginOffset += delta;
                }
            }

            doc.endBatchEditing();
        }

        view.describeUndo(Msg.msg("CC.convertCase"));

        markManager.remove("SELECTED");
        markManager.remove("SELECTED2");
        markManager.remove("MARK");

        // The selection marks are removed first, so only the dot remains, placed at one end of the
        // converted text.
        if(moveToBegin) {
            markManager.getDot().moveTo(beginText, beginOffset);
        } else {
            markManager.getDot().moveTo(endText, endOffset);
        }

        markManager.endBatchMarking();

        beginText = null;
        beginOffset = -1;
        endText = null;
        endOffset = -1;

        return null;
    }

    private void convertCase(TextNode text, int offset, int count)
    {
        // The characters are read before the replacement; every case builds its new string from
        // this array.
        char[] chars = text.getTextChars();

        switch(conversion) {
        case LOWER:
            String lower = new String(chars, offset, count).toLowerCase();
            text.replaceText(offset, count, lower);
            break;

        case UPPER:
            String upper = new String(chars, offset, count).toUpperCase();
            text.replaceText(offset, count, upper);
            break;

        // Also used when conversion has any other value. The first character, and each non-space
        // character that follows an XML space, is upper-cased; all other characters stay as they
        // are. For example, "hello wORLD" becomes "Hello WORLD".
        case CAPITAL:
        default:
            char s[] = new char[count];
            System.arraycopy(chars, offset, s, 0, count);
            boolean wordIsDone = true;

            for(int i = 0; i < count; ++i) {
                char ch = s[i];
                if(XMLUtil.isXMLSpace(ch)) {
                    wordIsDone = true;
                } else if(wordIsDone) {
                    wordIsDone = false;
                    s[i] = Character.toUpperCase(ch);
                }
            }

            upper = new String(s);
            text.replaceText(offset, count, upper);
            break;
        }
    }
}
