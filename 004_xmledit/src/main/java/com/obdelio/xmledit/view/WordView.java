/*
 * Lays out a text node's characters in lines. Lines break at '\n' and also, when wraps() is true
 * and a width is given, at the last space once a line grows too wide. The start offset of each
 * line is recorded. The view is its own single gadget and its only text gadget. paint draws only
 * the optional background and border, while paintText draws the characters line by line.
 * gadgetToModel and modelToGadget convert between points and text offsets using the same line
 * table and font metrics. Only layout rebuilds the line table, so layout must run after the text
 * changes before the view is painted or its conversions are used.
 */
package com.obdelio.xmledit.view;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.gadget.Gadget;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * Shows a text node as lines wrapped at spaces to the width available. It is its own
 * TextNodeView and its only gadget.
 */
public class WordView extends Gadget implements TextNodeView, TextNodeViewText
{
    public static class Settings
    {
        public Font font = new Font("SansSerif", Font.PLAIN, 12);
        public Color color = Color.black;
        /**
         * Null for no border.
         */
        public Color borderColor = null;
        /**
         * Null for a transparent background.
         */
        public Color contentBackgroundColor = null;
    }

    protected static final int PAD = 2;

    protected TextNode text;
    protected Settings settings;
    /**
     * Offset of the first character of each line; lineCount entries are used.
     */
    protected int[] lines = new int[1];
    /**
     * One line starting at offset 0, matching the zero entry of the initial lines array, so a view
     * that has not been laid out still has a valid line.
     */
    protected int lineCount = 1;
    /**
     * Height of the area above the first line.
     */
    protected int top = 0;

    public WordView(TextNode text, Settings settings)
    {
        this.text = text;
        this.settings = settings;
    }

    // NodeView, TextNodeView, TextNodeViewText -----------------------------

    public Node getModel()
    {
        return text;
    }

    public TextNode getTextNode()
    {
        return text;
    }

    public void getGadgets(GadgetList gadgetList, int viewIndex)
    {
        gadgetList.appendGadget(this);
    }

    public void getTextGadgets(GadgetList gadgetList, int viewIndex)
    {
        gadgetList.appendGadget(this);
    }

    public void detachingFromModel(Document document, int viewIndex)
    {
    }

    public NodeView getView()
    {
        return this;
    }

    public TextNodeView getTextNodeView()
    {
        return this;
    }

    public boolean acceptsControlChar(char c)
    {
        return false;
    }

    public void charInserted(char c, int offset)
    {
        refresh();
    }

    public void charDeleted(char c, int offset)
    {
        refresh();
    }

    // Layout ---------------------------------------------------------------

    /**
     * True when lines are wrapped at spaces; otherwise lines end only at '\n'.
     */
    protected boolean wraps()
    {
        return true;
    }

    public void layout(int constrainedWidth, int constrainedHeight, boolean recursive)
    {
        FontMetrics fm = getFontMetrics(settings.font);
        char[] chars = text.getTextChars();
        int length = text.getTextLength();
        // Without a width, or when wraps() is false, max is so large that no line wraps; otherwise
        // it is the width less PAD on each side.
        int max = (constrainedWidth > 0 && wraps()) ? constrainedWidth - 2*PAD : Integer.MAX_VALUE;

        lineCount = 0;
        // w is the width of chars[start..i).
        int start = 0, space = -1, widest = 0, w = 0;
        // i runs one past the last character so that the final line is closed at i == length;
        // empty text gives one line starting at 0.
        for (int i = 0; i <= length; ++i) {
            // The test runs before character i is added, so it fires once the text since start is
            // wider than max; a line with no space stays too wide. E.g. max 50, 10-pixel
            // characters, "ab cd ef": at i = 6, w = 60, so a line starts at 0, widest = 50, and
            // the next line starts at 6.
            if (w > max && space >= 0) {
                // Too wide: wrap after the last space.
                addLine(start);
                // The finished line's width leaves out the space it breaks at.
                widest = Math.max(widest, fm.charsWidth(chars, start, space - start));
                start = space + 1;
                // The characters between the space and i move to the new line, so their width is
                // measured again.
                w = fm.charsWidth(chars, start, i - start);
                space = -1;
            }
            if (i == length || chars[i] == '\n') {
                addLine(start);
                widest = Math.max(widest, w);
                start = i + 1;
                w = 0;
                space = -1;
            } else {
                if (chars[i] == ' ') {
                    space = i;
                }
                w += fm.charWidth(chars[i]);
            }
        }

        // The widest line plus PAD on each side plus one pixel; with a constraint the gadget fills
        // at least the given width.
        width = widest + 2*PAD + 1;
        if (constrainedWidth > 0 && wraps()) {
            width = Math.max(width, constrainedWidth);
        }
        // One font line per recorded line, plus the area above and PAD above and below.
        height = top + 2*PAD + lineCount*fm.getHeight();
    }

    private void addLine(int start)
    {
        // Grows by doubling; lines has at least one entry, so a full array has lineCount of at
        // least 1 and the new size is never 0.
        if (lineCount == lines.length) {
            int[] tmp = new int[2*lineCount];
            System.arraycopy(lines, 0, tmp, 0, lineCount);
            lines = tmp;
        }
        lines[lineCount++] = start;
    }

    /**
     * The offset after the last character drawn on line i.
     */
    protected int lineEnd(int i)
    {
        // The last line runs to the end of the text.
        if (i == lineCount - 1) {
            return text.getTextLength();
        }
        int end = lines[i+1];
        char c = text.getTextChar(end - 1);
        // A line ended by '\n' or by a wrap at a space stops before that character, so the
        // character is neither drawn nor covered by range rectangles.
        return (c == '\n' || c == ' ') ? end - 1 : end;
    }

    // Painting -------------------------------------------------------------

    public void paint(Graphics g)
    {
        if (settings.contentBackgroundColor != null) {
            g.setColor(settings.contentBackgroundColor);
            // Only the area below top, where the lines are, is filled.
            g.fillRect(0, top, width, height - top);
        }
        if (settings.borderColor != null) {
            g.setColor(settings.borderColor);
            g.drawRect(0, top, width - 1, height - top - 1);
        }
    }

    public void paintText(Graphics g)
    {
        g.setFont(settings.font);
        g.setColor(settings.color);
        FontMetrics fm = g.getFontMetrics();
        char[] chars = text.getTextChars();
        // Baseline of the first line: one ascent below top plus PAD.
        int y = top + PAD + fm.getAscent();
        for (int i = 0; i < lineCount; ++i, y += fm.getHeight()) {
            g.drawChars(chars, lines[i], lineEnd(i) - lines[i], PAD, y);
        }
    }

    public void print(Graphics g)
    {
        // Printing draws the background and the characters in one call, since paintText is
        // otherwise a separate pass.
        paint(g);
        paintText(g);
    }

    // Model <-> view -------------------------------------------------------

    public int gadgetToModel(int x, int y)
    {
        FontMetrics fm = getFontMetrics(settings.font);
        // Picks the line under y and clamps it to the first or last line; e.g. with top 0, PAD 2
        // and line height 15, y = 40 gives (40 - 2)/15 = 2, the third line.
        int i = Math.max(0, Math.min(lineCount - 1, (y - top - PAD) / fm.getHeight()));
        char[] chars = text.getTextChars();
        int offset = lines[i];
        int end = lineEnd(i);
        int left = PAD;
        while (offset < end) {
            int w = fm.charWidth(chars[offset]);
            // Stops before a character when x falls in its left half, so a point maps to the
            // nearer boundary; e.g. for a 10-pixel character starting at left 2, x = 6 gives its
            // offset and x = 7 the offset after it.
            if (x < left + w/2) {
                break;
            }
            left += w;
            ++offset;
        }
        // A point past the line's last character gives lineEnd of that line.
        return offset;
    }

    public int modelToGadget(int offset, int count, RectangleList rectList)
    {
        // A range outside the text gets no rectangles.
        if (offset < 0 || offset + count > text.getTextLength()) {
            return 0;
        }
        FontMetrics fm = getFontMetrics(settings.font);
        char[] chars = text.getTextChars();
        int lineHeight = fm.getHeight();
        int n = 0;
        // Lines are scanned from last to first. For a caret, the first line found that starts at
        // or before offset is the one holding it, so an offset equal to a wrapped line's start
        // goes at that line's left edge. Range rectangles are appended last line first.
        for (int i = lineCount - 1; i >= 0; --i) {
            int start = lines[i];
            if (count == 0) {
                if (offset >= start) {
                    rectList.appendRectangle(PAD + fm.charsWidth(chars, start, offset - start),
                                             top + PAD + i*lineHeight, 0, lineHeight);
                    return 1;
                }
            } else {
                // Clips the range to the drawn part of line i; the '\n' or wrap space cut off by
                // lineEnd gets no rectangle.
                int from = Math.max(offset, start);
                int to = Math.min(offset + count, lineEnd(i));
                if (from < to) {
                    // x is measured from the start of the line, after the left padding.
                    int x = PAD + fm.charsWidth(chars, start, from - start);
                    rectList.appendRectangle(x, top + PAD + i*lineHeight,
                                             fm.charsWidth(chars, from, to - from), lineHeight);
                    ++n;
                }
            }
        }
        return n;
    }
}
