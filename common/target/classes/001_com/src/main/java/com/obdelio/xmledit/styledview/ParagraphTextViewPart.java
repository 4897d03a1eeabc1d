package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.view.RectangleList;
import com.obdelio.xmledit.SubelementView;
import com.obdelio.xmledit.TextView;
import com.obdelio.xmledit.TextViewPart;
import com.obdelio.xmledit.model.TextModel;
import com.obdelio.xmledit.styledgadget.Icon;
import com.obdelio.xmledit.styledgadget.Paragraph;
import com.obdelio.xmledit.styledgadget.ParagraphText;
import com.obdelio.xmledit.styledgadget.Style;

import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * One piece of a text model inside a paragraph. rangeOffset and rangeLength select the characters
 * this piece shows.
 */
public class ParagraphTextViewPart
    extends ParagraphText
    implements TextViewPart
{
    /**
     * The copy shares style, text model and parent with this part.
     */
    public ParagraphText copy()
    {
        ParagraphTextViewPart copy = new 
            ParagraphTextViewPart(style, (TextModel) text);
        copy.parent = this.parent;
        return copy;
    }

    public ParagraphTextViewPart(Style style, TextModel text)
    {
        super(style, text);
    }

    /**
     * Paints only the background, and only when the style sets a background color.
     */
    public void paint(Graphics g)
    {
        if (style.backgroundColor != null) {
            g.setColor(style.backgroundColor);
            g.fillRect(0, 0, width, height);
        }
    }

    // >>> Subelement

    public SubelementView getView()
    {
	return getTextView();
    }

    // >>> TextViewPart

    public TextView getTextView()
    {
	// Every part of one text model resolves to the same TextView: the first part the paragraph
	// holds for that text.
	return (TextView) ((Paragraph) parent).getFirstParagraphText(text);
    }

    /**
     * Maps an x within this part to an offset in the whole text model. A range starting at or past
     * the end of the text gives textLength. The range length is clipped to the end of the text.
     */
    public int gadgetToModel(int x, int y)
    {
	final char[] text = this.text.getTextChars();
        final int textLength = this.text.getTextLength();
        final int offset = this.rangeOffset;
        final int length = this.rangeLength;

        if (offset >= textLength) {
            return textLength;
        }

        final FontMetrics fmetrics = getFontMetrics(this.style.font);

        int first = offset;
        int len = (offset + length > textLength) ? 
            (textLength - offset) : length;

        // Binary search of the character containing x.
        while (len > 1) {
            int l = len / 2;
            int w = fmetrics.charsWidth(text, first, l);
            if (x < w) {
                // in 1st half
                len = l;
            } else {
                // in 2nd half
                x -= w;
                first += l;
                len -= l;
            }
        }

        // A click in the right half of the found character puts the offset after it. In the
        // example, 7 >= 5 gives offset + 3. A character whose half width rounds to 0 never moves
        // the offset.
        int w = fmetrics.charWidth(text[first]) / 2;
        if (w > 0) {
            // x is relative to the beginning of the found character 
            if (x >= w)
                // in 2nd half of char
                first++;
        }

        return first;
    }

    /**
     * Appends at most one rectangle, relative to this part, for the overlap of [offset, offset +
     * length) with this part's range. Returns how many were appended, 0 or 1.
     */
    public int modelToGadget(int offset, int length, RectangleList rectangles)
    {
        final char[] text = this.text.getTextChars();
        final int textLength = this.text.getTextLength();
        final int offset0 = this.rangeOffset;
        final int length0 = this.rangeLength;

        if (offset0 > textLength) {
            return 0;
        }

        final int first = offset0;
        final int len;

        if (offset0 + length0 > textLength) {
            len = textLength - offset0;
        } else {
            len = length0;
        }        

        final FontMetrics fmetrics = 
            this.getFontMetrics(this.style.font);
        // Rounded to the nearest pixel. For example, a font height of 15 with lineHeight 1.2 gives
        // (int) 18.5 = 18.
        final int lineHeight = (int)
            (0.5 + fmetrics.getHeight() * this.style.lineHeight);

        // An empty part yields a caret-sized rectangle only when offset is at its start.
        if (len == 0) {
            if (offset == first) {
                rectangles.appendRectangle(0, 0, 0, lineHeight);
                return 1;
            } else {
                return 0;
            }
        }

        // Clips the requested start to this part's range. Nothing is appended if the request ends
        // before the range.
        if (offset < offset0) {
            length -= (offset0 - offset);

            if (length < 0) {
                return 0;
            }

            offset = offset0;
        }
        
        int last = offset0 + len;

        if (offset + length > last) {
            length -= (offset + length - last);

            if (length < 0) {
                return 0;
            }
        }

        int x;
        int w;

        // A caret at the end of this range is drawn here only at the end of the whole text.
        // Otherwise the next part shows it.
        if (offset == last) {
            if (offset != textLength) {
                return 0;
            }

            if (text[last - 1] == '\n') {
                // A trailing newline is given the width of the first icon.
                x = fmetrics.charsWidth(text, first, len - 1) +
                    Icon.list[0].width;
            } else {
                x = fmetrics.charsWidth(text, first, len);
            }

            // Empty rectangle.
            w = 0;
        } else {
            x = fmetrics.charsWidth(text, first, offset - first);
            // x: 
            //      offset0 ------------------> last
            //      |                |            |
            //      +-----------------------------+
            //      ^-------x--------^

            if (offset + length == last) {
                // The last character is measured separately below, because its width depends on
                // what it is.
                w = fmetrics.charsWidth(text, offset, length - 1);
                switch (text[last - 1]) {
                case ' ':
                case '\r':
                case '\t':
                    // Trailing white space counts only at the end of
                    // the text.
                    if (last == textLength) {
                        w += fmetrics.charWidth(text[last - 1]);
                    }
                    break;
                                        
                case '\n':
                    if (last == textLength) {
                        w += Icon.list[0].width;
                    }
                    break;
                                        
                default:
                    w += fmetrics.charWidth(text[last - 1]);
                    break;
                }
            } else {
                w = fmetrics.charsWidth(text, offset, length);
            }
        }

        rectangles.appendRectangle(x, 0, w, lineHeight);
        return 1;
    }
}
