/*
 * Lays out a text as lines of equal-width characters, breaking at each newline and wrapping on any
 * character once the width limit is reached, and keeps the start offset of every line in
 * lineOffsets. paint draws background and border, paintText draws the visible lines and a marker
 * icon on wrapped lines, and gadgetToModel and modelToGadget convert between pixel positions and
 * text offsets using the same line grid. charInserted and charDeleted patch lineOffsets in place
 * for edits that leave the line breaks alone, and otherwise call refreshFrom, which rebuilds lines
 * from the edited one and repaints or asks the parent to re-lay out. Every width is a character
 * count times the width of 'x'.
 */
package com.obdelio.xmledit;

import com.obdelio.xmledit.guiutil.Bitmap;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.model.SubelementModel;
import com.obdelio.xmledit.model.TextModel;
import com.obdelio.xmledit.view.GadgetList;
import com.obdelio.xmledit.view.RectangleList;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

/**
 * Display TextModel as a multi-line string of characters.
 */ 
public class CharView extends Gadget implements TextView, TextViewPart
{
    public static class Settings extends CommonSettings
    {
        public Settings()
        {
            background = Color.white;
            foreground = Color.black;
            font = new Font("Monospaced", Font.PLAIN, 10);

            pad = 4;
            borderColor = Color.gray;
            borderRelief = RELIEF_SUNKEN;

            // The icon is derived once here from foreground; assigning foreground later does not
            // rebuild it.
            wrappedIcon = wrappedBitmap.getImage(foreground);
        }

        public Image wrappedIcon;

        /**
         * Shared by every Settings instance as the source of wrappedIcon.
         */
        public static final Bitmap wrappedBitmap = 
        new Bitmap(9, 7, new byte[] {
                (byte)0xFE, 0, (byte)0xEE, 0, (byte)0xEE, 0, (byte)0x82, 0, 
                (byte)0xEE, 0, (byte)0xEE, 0, (byte)0xFE, 0 });
    };

    /**
     * Used by the one-argument constructor; changes to its public fields reach every view built
     * that way.
     */
    public static final Settings DEFAULT_SETTINGS = new Settings();

    public CharView(TextModel text)
    {
        this(text, DEFAULT_SETTINGS);
    }

    /**
     * No layout happens here; lineOffsets stays empty until layout or refreshFrom runs
     * relayoutLines.
     */
    public CharView(TextModel text, Settings settings)
    {
        this.text = text;
        this.settings = settings;
    }

    // ------------------------------------------------------------------------
    // View implementation.
    // ------------------------------------------------------------------------
 
    public SubelementModel getModel()
    {
        return text;
    }

    /**
     * The view is its own single gadget.
     */
    public void getGadgets(GadgetList gadgets, int viewIndex)
    {
        gadgets.appendGadget(this);
    }

    // ------------------------------------------------------------------------
    // TextView implementation.
    // ------------------------------------------------------------------------

    public TextModel getText()
    {
        return text;
    }

    public SubelementView getView()
    {
        return this;
    }

 
    public TextView getTextView()
    {
        return this;
    }

    // ------------------------------------------------------------------------
    // TextViewPart implementation.
    // ------------------------------------------------------------------------

    public Settings getSettings()
    {
        return settings;
    }

    // ------------------------------------------------------------------------

    public void layout(int constrainedWidth, int constrainedHeight,
                       boolean recursive)
    {
        // The height constraint and the recursive flag are ignored; starting from offset 0 keeps
        // no existing line, so everything is rebuilt.
        relayoutLines(constrainedWidth, 0);
    }

    /**
     * return line at which relayout was performed.
     */
    private int relayoutLines(int constrainedWidth, int from)
    {
        // Rebuilds lineOffsets from the start of the line holding from, copying earlier entries
        // unchanged, then recomputes width and height; the index of the first rebuilt line is
        // returned.
        int[] newLineOffsets = new int[10];
        int nLineOffsets = 0;

        // With no lines or one line there is nothing worth keeping, so layout restarts at 0.
        if (lineOffsets.length <= 1) {
            from = 0;
        } else {
            int i = 1;
            while (i != lineOffsets.length && lineOffsets[i] <= from) {
                newLineOffsets = 
                    addLineOffset(newLineOffsets, nLineOffsets, lineOffsets[i-1]);
                ++nLineOffsets;

                ++i;
            }

            from = lineOffsets[i - 1];
        }

        int fromLine = nLineOffsets;

        char[] chars = text.getTextChars();
        int len = text.getTextLength();

        FontMetrics metrics = getFontMetrics(settings.font);
        int fontWidth = metrics.charWidth('x');

        int iconWidth = settings.wrappedIcon.getWidth(null);

        int lineMaxWidth; // taking settings.pad and settings.wrappedIcon into account.
        // Zero or less means unconstrained; otherwise pad on both sides and the wrap icon are
        // reserved. The clamp to 1 still lets one character through per line, because a wrap needs
        // lineWidth above 0.
        if (constrainedWidth > 0) {
            lineMaxWidth = constrainedWidth - 2 * settings.pad - iconWidth;
        } else {
            lineMaxWidth = Integer.MAX_VALUE;
        }
        if (lineMaxWidth <= 0) {
            lineMaxWidth = 1;
        }

        int start = from; // start of a new line
        int lineWidth = 0;
        int maxWidth = 0;

        // Kept lines also count toward the widest line.
        for (int k = 0; k < fromLine; ++k) {
            // Each kept line ends where the next kept one starts, the last at from; a trailing
            // newline takes no width.
            int keptEnd = (k + 1 < fromLine) ? newLineOffsets[k + 1] : from;
            if (chars[keptEnd - 1] == '\n') {
                --keptEnd;
            }
            if ((keptEnd - newLineOffsets[k]) * fontWidth > maxWidth) {
                maxWidth = (keptEnd - newLineOffsets[k]) * fontWidth;
            }
        }

        for (int i = from; i < len; ++i) {
            char c = chars[i];

            if (c == '\n') { // chars is *supposed* to contain no CR.
                newLineOffsets = 
                    addLineOffset(newLineOffsets, nLineOffsets, start);
                ++nLineOffsets;

                if (lineWidth > maxWidth) {
                    maxWidth = lineWidth;
                }
                start = i + 1;
                lineWidth = 0;
            } else if (lineWidth + fontWidth > lineMaxWidth && lineWidth > 0) {
                newLineOffsets = 
                    addLineOffset(newLineOffsets, nLineOffsets, start);
                ++nLineOffsets;

                if (lineWidth > maxWidth) {
                    maxWidth = lineWidth;
                }
                start = i;
                lineWidth = fontWidth;
            } else {
                lineWidth += fontWidth;
            }
        }

        // The last start is always added, so an empty text yields {0} and a text ending in newline
        // gets an empty final line starting at its length.
        newLineOffsets = 
            addLineOffset(newLineOffsets, nLineOffsets, start);
        ++nLineOffsets;

        if (lineWidth > maxWidth) {
            maxWidth = lineWidth;
        }

        lineOffsets = new int[nLineOffsets];
        System.arraycopy(newLineOffsets, 0, lineOffsets, 0, nLineOffsets);

        width = 2 * settings.pad + iconWidth + maxWidth;
        // Only the last line is measured as ascent plus descent; each earlier line takes the full
        // line height, leading included.
        height = 2 * settings.pad + (metrics.getAscent() + metrics.getDescent())
            + (nLineOffsets - 1) * metrics.getHeight();

        // Under a constraint the view fills at least the given width.
        if (constrainedWidth > 0 && width < constrainedWidth) {
            width = constrainedWidth;
        }

        return fromLine;
    }

    /**
     * Stores start at index nLineOffsets, growing the array to at least double when full; callers
     * must keep the returned array and increment their count themselves.
     */
    private static final int[] addLineOffset(int[] newLineOffsets, 
                                             int nLineOffsets, int start)
    {
        if (nLineOffsets + 1 > newLineOffsets.length) {
            int[] tmp = 
                new int[Math.max(nLineOffsets + 1, 2 * newLineOffsets.length)];
            System.arraycopy(newLineOffsets, 0, tmp, 0, nLineOffsets);
            newLineOffsets = tmp;
        }
        newLineOffsets[nLineOffsets] = start;

        return newLineOffsets;
    }

    // ------------------------------------------------------------------------

    public void paint(Graphics g)
    {
        // Only background and border are painted here; text comes from paintText. The border needs
        // borderColor and a pad above 1, and any relief other than raised or sunken draws a flat
        // rectangle.
        if (settings.background != null) {
            g.setColor(settings.background);
            g.fillRect(0, 0, width, height);
        }

        if (settings.borderColor != null && settings.pad > 1) {
            g.setColor(settings.borderColor);
            switch (settings.borderRelief) {
            case CommonSettings.RELIEF_RAISED:
                g.draw3DRect(0, 0, width - 1, height - 1, true);
                break;
            case CommonSettings.RELIEF_SUNKEN:
                g.draw3DRect(0, 0, width - 1, height - 1, false);
                break;
            default:
                g.drawRect(0, 0, width - 1, height - 1);
                break;
            } 
        }
    }

    /**
     * Draws only lines meeting the clip; line i has its baseline at pad + ascent + i times the
     * line height.
     */
    public void paintText(Graphics g)
    {
        g.setColor(settings.foreground);
        g.setFont(settings.font);

        char[] chars = text.getTextChars();
        int len = text.getTextLength();
        int nLines = lineOffsets.length;

        FontMetrics metrics = g.getFontMetrics(settings.font);
        int fontHeight = metrics.getHeight();

        int pad = settings.pad;

        Rectangle clip = g.getClipBounds();

        int min = clip.y - pad + metrics.getLeading();
        int start = min / fontHeight;
        if (start < 0) {
            start = 0;
        } else if (start >= nLines) {
            start = nLines - 1;
        }

        int max = min + clip.height - 1;
        int end = max / fontHeight;
        if (end < 0) {
            end = 0;
        } else if (end >= nLines) {
            end = nLines - 1;
        }

        Image icon = settings.wrappedIcon;
        int iconHeight = icon.getHeight(null);
        int iconX = width - pad - icon.getWidth(null);

        int y = pad + metrics.getAscent() + start * fontHeight;

        for (int i = start; i <= end; ++i) {
            int begin = lineOffsets[i];
            // A line starting at the text length is the empty final line after a trailing newline,
            // or the single line of an empty text.
            if (begin >= len) {
                // Nothing to paint beyond the end of the text.
                break;
            }
            
            int l;
            boolean wrappedCR;
            boolean lastLine = (i == nLines - 1);

            // lineBegin holds the next line's start, or the text length for the last line, so it
            // is this line's end.
            int lineBegin;
            if (lastLine) {
                lineBegin = len;
            } else {
                lineBegin = lineOffsets[i + 1];
            }
            l = lineBegin - begin;

            // A line ending in newline was broken there and the newline is not drawn; any other
            // line but the last was wrapped and gets the icon at the right edge, its bottom on the
            // baseline.
            if (chars[lineBegin - 1] == '\n') {
                --l;
                wrappedCR = false;
            } else {
                wrappedCR = !lastLine;
            }

            if (l > 0) {
                g.drawChars(chars, begin, l, pad, y);
            }

            if (wrappedCR) {
                g.drawImage(icon, iconX, y - iconHeight, null);
            }

            y += fontHeight;
        } 
    }

    /**
     * Printing draws only a plain border rectangle, whatever borderRelief is; no background or
     * text is drawn here.
     */
    public void print(Graphics g)
    {
        if (settings.borderColor != null && settings.pad > 1) {
            g.setColor(settings.borderColor);
            g.drawRect(0, 0, width - 1, height - 1);
        }
    }

    // ------------------------------------------------------------------------
    // Text changes.
    // ------------------------------------------------------------------------
 
    public boolean acceptsControlChar(char c)
    {
        // Newline and tab are the only control characters accepted.
        switch (c) {
        case '\n':
        case '\t':
            return true;
        default:
            return false;
        }
    }

    /**
     * Runs with the character already in the text but lineOffsets not yet shifted; simple cases
     * move later line starts by one and repaint one line, others go through refreshFrom.
     */
    public void charInserted(char c, int offset)
    {
        char[] chars = text.getTextChars();
        int len = text.getTextLength();

        int lineNumber = lineNumberOfChar(lineOffsets, offset);
        int begin = lineOffsets[lineNumber];

        if (c == '\n') {
            // A newline at the start of a wrapped continuation line can change the previous line
            // too, so relayout starts at offset - 1, which lies on that previous line.
            if (offset == begin && offset > 0 && chars[offset - 1] != '\n') {
                refreshFrom(offset - 1);
            } else {
                refreshFrom(offset);
            }
            return;
        }

        int l;
        int nLines = lineOffsets.length;

        FontMetrics metrics = getFontMetrics(settings.font);
        int fontWidth = metrics.charWidth('x');

        // lineOffsets do not account for the inserted char yet.
        int lineEnd;
        if (lineNumber == nLines - 1) { // last line
            lineEnd = len;
        } else {
            // The next line's start plus one is where it sits after the insertion.
            lineEnd = lineOffsets[lineNumber + 1] + 1;
        }

        if (chars[lineEnd - 1] == '\n') {
            --lineEnd;
        }
        l = lineEnd - begin;

        // If the longer line still fits, only later line starts move. Example: width 100, pad 4,
        // icon 9 wide, fontWidth 6: 83 pixels hold 13 characters, so a 14th forces a relayout.
        if (fontWidth * l <= width - 2 * settings.pad - settings.wrappedIcon.getWidth(null)) {
            for (int i = lineNumber + 1; i < nLines; ++i) {
                ++lineOffsets[i];
            }

            FontMetrics fontMetrics = getFontMetrics(settings.font);

            // Repaints just the edited line's text band.
            int minY = settings.pad + lineNumber * fontMetrics.getHeight();
            int fontHeight = fontMetrics.getAscent() + fontMetrics.getDescent();
            repaint(0, minY, width, fontHeight);
        } else {
            refreshFrom(offset);
        } 
    }

    /**
     * Linear scan for the last line starting at or before offset; an offset equal to a line start
     * belongs to that line. Example: {0,10,20}, offset 10 gives 1, offset 9 gives 0.
     */
    private static final int lineNumberOfChar(int[] lineOffsets, int offset)
    {
        int i = 1; // line 0 starts at offset 0 by definition.
        while (i != lineOffsets.length && lineOffsets[i] <= offset) {
            ++i;
        }

        return i - 1;
    }

    /**
     * Runs with the character already gone from the text but lineOffsets not yet adjusted.
     */
    public void charDeleted(char c, int offset)
    {
        int len = text.getTextLength();
        if (len == 0) {
            // The text is now empty.
            refreshFrom(0);
            return;
        }

        char[] chars = text.getTextChars();

        int lineNumber = lineNumberOfChar(lineOffsets, offset);
        int begin = lineOffsets[lineNumber];

        // Deleting at the start of a wrapped continuation line may let the previous line take more
        // characters, so relayout starts on that previous line.
        if (offset == begin && offset > 0 && chars[offset - 1] != '\n') {
            refreshFrom(offset - 1);
            return;
        }

        int nLines = lineOffsets.length;

        int l;
        // l is an end offset rather than a length; for lines before the last it is the next line's
        // start after the deletion moved it back by one.
        if (lineNumber == nLines - 1) { // last line
            // Last line can end without a '\n'.
            l = len;
        } else {
            int lineBegin = lineOffsets[lineNumber + 1];
            l = lineBegin - 1;
        }

        if (begin == l) { // line is empty
            refreshFrom(offset);
            return;
        }

        // With a newline ending the line it shrinks in place, so later starts drop by one and only
        // this line is repainted; wrapped lines, and a last line without newline, take the
        // relayout path.
        if (chars[l - 1] == '\n') { // not wrapped.
            for (int i = lineNumber + 1; i < nLines; ++i) {
                --lineOffsets[i];
            }

            FontMetrics fontMetrics = getFontMetrics(settings.font);

            int minY = settings.pad + lineNumber * fontMetrics.getHeight();
            int fontHeight = fontMetrics.getAscent() + fontMetrics.getDescent();
            repaint(0, minY, width, fontHeight);
        } else {
            refreshFrom(offset);
        } 
    }

    /**
     * Without a parent nothing is laid out, and lineOffsets keep their old values.
     */
    private void refreshFrom(int start)
    {
        if (parent == null) { // not attached.
            return;
        }

        // Relayout may change the size of *this* view.

        int oldWidth = width;
        int oldHeight = height;

        // The parent supplies the width used for wrapping.
        Dimension constraints = new Dimension();
        parent.getSizeConstraints(this, constraints);
        int line = relayoutLines(constraints.width, start);

        // If the size holds, only the area from the first rebuilt line down is repainted; a size
        // change goes to the parent's paintRelayout with the old size, and a damaged length below
        // the rebuilt line is computed only when the width is unchanged.
        if (width == oldWidth && height == oldHeight) {
            FontMetrics fontMetrics = getFontMetrics(settings.font);

            int fontHeight = fontMetrics.getHeight();
            int minY = settings.pad + line * fontHeight;

            repaint(0, minY, width, height - minY);
        } else {
            int damagedSide;
            int damagedLength;
            if (width == oldWidth) {
                FontMetrics fontMetrics = getFontMetrics(settings.font);

                int fontHeight = fontMetrics.getHeight();
                int minY = settings.pad + line * fontHeight;

                damagedSide = 2;
                damagedLength = height - minY;
            } else {
                damagedSide = 0;
                damagedLength = -1;
            }

            parent.paintRelayout(this, oldWidth, oldHeight, 
                                 damagedSide, damagedLength);
        }
    }

    // ------------------------------------------------------------------------
    // Gadget implementation.
    // ------------------------------------------------------------------------

    public int gadgetToModel(int x, int y) 
    {
        // Maps a gadget-relative point to a caret offset, rounding to the nearest character
        // boundary.
        char[] chars = text.getTextChars();
        int len = text.getTextLength();
        int nLines = lineOffsets.length;

        FontMetrics metrics = getFontMetrics(settings.font);
        int fontWidth = metrics.charWidth('x');
        int fontHeight = metrics.getHeight();

        int pad = settings.pad;

        // Same vertical shift as paintText, so a point maps to the line drawn there; rows above or
        // below the text clamp to the first or last line.
        y -= pad - metrics.getLeading();
        int lineNumber = y / fontHeight;
        if (lineNumber < 0) {
            lineNumber = 0;
        } else if (lineNumber >= nLines) {
            lineNumber = nLines - 1;
        }

        x -= pad;
        int begin = lineOffsets[lineNumber];

        if (begin >= len) {
            // meaningless to return anything beyond EOF.
            return len;
        }

        if (x <= 0) {
            return begin;
        }

        // For a wrapped line end is the next line's start, so a click past its right edge yields
        // that offset.
        int end;
        if (lineNumber == nLines - 1) {
            end = len;
        } else {
            end = lineOffsets[lineNumber + 1];
        }

        if (chars[end - 1] == '\n') {
            --end;
        }

        if (x >= fontWidth * (end - begin)) {
            // at or beyond EOL (or EOF)
            return end;
        }

        // Example: fontWidth 6, x 8 gives 1.33, rounded to 1; x 10 gives 1.67, rounded to 2; the
        // result is begin plus that.
        return begin + (int)Math.rint((double)x / fontWidth);
    }

    /**
     * Computes the rectangles covering the [offset,offset+len) range of
     * characters and appends them to <code>rectangles</code>.
     *
     * @param offset start of the range.
     * @param len length of the range; a negative length is taken as 0.
     * @param rectangles list to which the rectangles are appended.
     * @return number of rectangles appended.
     */
    public int modelToGadget(int offset, int len, RectangleList rectangles) 
    {
        char[] chars = text.getTextChars();
        int modelLen = text.getTextLength();
        int nLines = lineOffsets.length;

        FontMetrics metrics = getFontMetrics(settings.font);
        int fontWidth = metrics.charWidth('x');
        int fontHeight = metrics.getHeight();
        int h = metrics.getAscent() + metrics.getDescent();

        int pad = settings.pad;

        // Offset and length are clamped into the text so the line scans below stay in range.
        if (offset < 0) {
            offset = 0;
        } else if (offset > modelLen) {
            offset = modelLen;
        }

        if (len < 0) {
            len = 0;
        } else if (offset + len > modelLen) {
            len = modelLen - offset;
        }

        // Finds the first line whose end, newline excluded, is at or past offset; an offset
        // exactly at a wrap point therefore lands at the end of the earlier line. An empty range
        // yields one zero-width caret rectangle.
        int i = 0;
        while (i < nLines) {
            int begin = lineOffsets[i];
            if (begin >= modelLen) {
                // offset, len are positions of EOF.
                rectangles.appendRectangle(pad, pad + i*fontHeight, 0, h);
                return 1;
            }

            int end;
            if (i == nLines - 1) {
                end = modelLen;
            } else {
                end = lineOffsets[i  + 1];
            }
            if (chars[end - 1] == '\n') {
                --end;
            }

            if (offset <= end) {
                if (len == 0) {
                    int x1 = pad + fontWidth * (offset - begin);
                    rectangles.appendRectangle(x1, pad + i * fontHeight, 0, h);
                    return 1;
                }

                break;
            }

            ++i;
        } 

        // We know that [offset,len] are valid positions here.

        int n = 0;
        // True when the last line is the empty line after a trailing newline and the range reaches
        // the text end; that line then gets a zero-width rectangle too.
        boolean wholeEOL = 
            lineOffsets[nLines - 1] >= modelLen && offset + len >= modelLen; 

        while (i < nLines) {
            int begin = lineOffsets[i];

            int lineEnd;
            int end;

            if (i == nLines - 1) {
                lineEnd = modelLen;
                end = modelLen;
            } else {
                end = lineEnd = lineOffsets[i + 1];
            }

            if (chars[end - 1] == '\n') {
                --end;
            }

            int x1;
            // The first line starts at offset's column, later ones at the left pad; each is cut at
            // the line end without its newline.
            if (offset > begin) {
                x1 = pad + fontWidth * (offset - begin);
            } else {
                x1 = pad;
            }

            int x2;
            if (offset + len <= end) {
                x2 = x1 + fontWidth * len;
            } else {
                x2 = x1 + fontWidth * (end - offset);
            }

            rectangles.appendRectangle(x1, pad + i * fontHeight, x2 - x1, h);
            ++n;

            int prevOffset = offset;

            // Jumping to the next line's start counts the newline or wrap point as consumed, so
            // len falls to 0 or below at the range end.
            offset = lineEnd;
            len -= (lineEnd - prevOffset);

            if (len <= 0) {
                break;
            }
            ++i;
        }

        if (wholeEOL) {
            rectangles.appendRectangle(pad, pad + (nLines - 1)*fontHeight, 
                                       0, h);
            ++n;
        }

        return n;
    }

    // ------------------------------------------------------------------------
    // Private.
    // ------------------------------------------------------------------------

    private TextModel text;
    private Settings settings;

    // Offset of the first char of each line.
    // Lines are wrapped on any char, not on word boundaries.
    private int[] lineOffsets = new int[0];
}
