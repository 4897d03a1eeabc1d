/*
 * Moves the dot in two steps: prepareCommand computes the target location into the target field,
 * and doExecuteCommand moves the dot there, so prepareCommand must run first. Character, word and
 * file moves walk the text nodes through EditUtil. Line, page and line-end moves use the displayed
 * view: the dot becomes a point, the point is shifted, and the text under it is picked. Vertical
 * moves remember an x in the view so that repeated moves keep the same column. The command is
 * refused when no target is found or the target is the dot itself.
 */
package com.obdelio.xmledit.command;

import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.edit.EditUtil;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.awt.Rectangle;

/**
 * Moves the dot and cancels the selection. Crossing the end of a text node moves the dot to
 * the next text node.
 *
 * <p>Parameter: <code>previousChar</code>, <code>nextChar</code>,
 * <code>previousWord</code>, <code>nextWord</code>, <code>fileBegin</code>,
 * <code>fileEnd</code> and, in a displayed view, <code>previousLine</code>,
 * <code>nextLine</code>, <code>lineBegin</code>, <code>lineEnd</code>,
 * <code>previousPage</code>, <code>nextPage</code>. Not applicable when the dot cannot move.
 */
public class MoveDotTo extends RecordableCommand
{
    /**
     * Reused by each prepareCommand; pickText and setTarget write into it.
     */
    private TextOffset target = new TextOffset();
    /**
     * The x of the dot kept by vertical moves, or -1.
     */
    private int magicX;

    public boolean prepareCommand(Gadget gadget, String param, int x, int y)
    {
        DocumentView view = (DocumentView) gadget;
        MarkManager markManager = view.getMarkManager();
        if (markManager == null || param == null) {
            return false;
        }

        TextLocation dot = markManager.getDot();
        if (dot == null || !findTarget(view, dot, param)) {
            return false;
        }
        // Refuses a move that leaves the dot in place, e.g. previousWord at the start of the first
        // text node.
        return (target.text != dot.getTextNode() || target.offset != dot.getOffset());
    }

    protected Object doExecuteCommand(DocumentView view, String param, int x, int y)
    {
        MarkManager markManager = view.getMarkManager();
        markManager.beginBatchMarking();
        moveDot(view, markManager, markManager.getDot(), target.text, target.offset);
        markManager.endBatchMarking();

        // Only vertical moves set magicX, so a later vertical move can start from this column.
        if (magicX >= 0) {
            view.setMagicX(magicX);
        }
        return null;
    }

    /**
     * Moves the dot, within a batch of marking.
     */
    protected void moveDot(DocumentView view, MarkManager markManager, TextLocation dot,
                           TextNode text, int offset)
    {
        // Moving drops the mark and the selection, so nothing stays selected after the move.
        markManager.remove("MARK");
        markManager.remove("SELECTED");
        markManager.remove("SELECTED2");
        dot.moveTo(text, offset);
    }

    private boolean findTarget(DocumentView view, TextLocation dot, String param)
    {
        TextNode text = dot.getTextNode();
        int offset = dot.getOffset();
        magicX = -1;

        if ("previousChar".equals(param)) {
            if (offset > 0) {
                return setTarget(text, offset - 1);
            }
            TextNode previous = EditUtil.previousText(text);
            // At offset 0 the dot goes to the end of the previous text node; crossing the boundary
            // counts as the whole move.
            return previous != null && setTarget(previous, previous.getTextLength());
        } else if ("nextChar".equals(param)) {
            if (offset < text.getTextLength()) {
                return setTarget(text, offset + 1);
            }
            TextNode next = EditUtil.nextText(text);
            return next != null && setTarget(next, 0);
        } else if ("previousWord".equals(param)) {
            // Skips white space backwards, crossing into earlier text nodes at each node start,
            // then skips the word before it within the node reached; e.g. "ab  " with the dot at 4
            // goes to 2, then to 0.
            for (;;) {
                if (offset == 0) {
                    TextNode previous = EditUtil.previousText(text);
                    if (previous == null) {
                        break;
                    }
                    text = previous;
                    offset = previous.getTextLength();
                } else if (XMLUtil.isXMLSpace(text.getTextChar(offset - 1))) {
                    --offset;
                } else {
                    break;
                }
            }
            while (offset > 0 && !XMLUtil.isXMLSpace(text.getTextChar(offset - 1))) {
                --offset;
            }
            return setTarget(text, offset);
        } else if ("nextWord".equals(param)) {
            // Skips the rest of the current word in this node, then skips white space across the
            // following nodes, stopping at the start of the next word.
            while (offset < text.getTextLength() &&
                   !XMLUtil.isXMLSpace(text.getTextChar(offset))) {
                ++offset;
            }
            for (;;) {
                if (offset == text.getTextLength()) {
                    TextNode next = EditUtil.nextText(text);
                    if (next == null) {
                        break;
                    }
                    text = next;
                    offset = 0;
                } else if (XMLUtil.isXMLSpace(text.getTextChar(offset))) {
                    ++offset;
                } else {
                    break;
                }
            }
            return setTarget(text, offset);
        } else if ("fileBegin".equals(param)) {
            // setTarget returns false when the root has no text node.
            return setTarget(EditUtil.firstText(view.getDocument().getRootElement()), 0);
        } else if ("fileEnd".equals(param)) {
            TextNode last = EditUtil.lastText(view.getDocument().getRootElement());
            return last != null && setTarget(last, last.getTextLength());
        }

        // The remaining moves need the dot's rectangle in the view; a dot the view cannot place
        // cannot move this way.
        Rectangle r = view.modelToView(text, offset);
        if (r == null) {
            return false;
        }
        // Starts from the vertical middle of the dot's line.
        int x = r.x, y = r.y + r.height/2;
        if ("previousLine".equals(param) || "nextLine".equals(param) ||
            "previousPage".equals(param) || "nextPage".equals(param)) {
            // A remembered x from earlier vertical moves wins over the dot's own x.
            x = magicX = (view.getMagicX() >= 0) ? view.getMagicX() : r.x;
            if ("previousLine".equals(param)) {
                // One pixel above or below the dot's line.
                y = r.y - 1;
            } else if ("nextLine".equals(param)) {
                y = r.y + r.height + 1;
            } else {
                int page = view.getVisibleRectangle().height;
                // A page is the visible height; the upward move is clamped at 0, and a downward
                // point past the view is handled by the scans below.
                y = "previousPage".equals(param) ? Math.max(0, y - page) : y + page;
            }
            // A line showing no text (e.g. a toggle) is skipped; past the first or last line, a
            // page move stops on it.
            int step = (y < r.y) ? -Math.max(1, r.height/2) : Math.max(1, r.height/2);
            // If nothing is under the page target, the search first goes on in the same direction.
            // On reaching the view's edge it restarts from that edge and goes back toward the dot,
            // so it lands on the first or last line showing text.
            if (param.endsWith("Page") && !view.pickText(x, y, target)) {
                // Steps of half a line height, at least 1 pixel, so no line is stepped over; e.g.
                // a 16-pixel line steps 8 pixels.
                for (int y2 = y + step; y2 >= 0 && y2 < view.height; y2 += step) {
                    if (view.pickText(x, y2, target)) {
                        return true;
                    }
                }
                y = (step < 0) ? 0 : view.height - 1;
                step = -step;
            }
            // Line moves, and page moves turned back at an edge, scan until text is found or the
            // view's edge is passed.
            for (; y >= 0 && y < view.height; y += step) {
                if (view.pickText(x, y, target)) {
                    return true;
                }
            }
            return false;
        } else if ("lineBegin".equals(param)) {
            // x = 0 and the view's last column pick the text at either end of the dot's line.
            x = 0;
        } else if ("lineEnd".equals(param)) {
            x = view.width - 1;
        } else {
            return false;
        }
        return view.pickText(x, y, target);
    }

    private boolean setTarget(TextNode text, int offset)
    {
        target.text = text;
        target.offset = offset;
        // Null text, when no text node was found, makes findTarget fail.
        return (text != null);
    }
}
