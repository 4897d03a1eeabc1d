package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.styledgadget.Icon;
import com.obdelio.xmledit.styledgadget.Paragraph;
import com.obdelio.xmledit.styledgadget.ParagraphText;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.GadgetList;
import com.obdelio.xmledit.view.NodeView;
import com.obdelio.xmledit.view.RectangleList;
import com.obdelio.xmledit.view.TextNodeView;
import com.obdelio.xmledit.view.TextNodeViewText;

import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * The view of a text node flowing in a {@link Paragraph}. The paragraph breaks it into pieces,
 * copies of this gadget each showing a range of the text; the first piece is the view.
 */
public class ParagraphTextView extends ParagraphText implements TextNodeView, TextNodeViewText
{
    public ParagraphTextView(Style style, TextNode text)
    {
        super(style, text);
    }

    public Node getModel()
    {
        return (Node) text;
    }

    public TextNode getTextNode()
    {
        return (TextNode) text;
    }

    /**
     * Before being placed in a paragraph, this gadget is the only one; then the paragraph gives
     * all the pieces of the text.
     */
    public void getGadgets(GadgetList list, int viewIndex)
    {
        if (parent == null) {
            list.appendGadget(this);
        } else {
            ((Paragraph) parent).getParagraphTexts(text, list);
        }
    }

    public void getTextGadgets(GadgetList list, int viewIndex)
    {
        getGadgets(list, viewIndex);
    }

    public void detachingFromModel(Document document, int viewIndex)
    {
    }

    /**
     * '\n' and '\t' are shown only when white space is preserved; other control characters
     * never are.
     */
    public boolean acceptsControlChar(char c)
    {
        return (c == '\n' || c == '\t') && style.whiteSpace == 1;
    }

    public void charInserted(char c, int offset)
    {
        ((Paragraph) parent).charInserted(c, text, offset);
    }

    public void charDeleted(char c, int offset)
    {
        ((Paragraph) parent).charDeleted(c, text, offset);
    }

    public NodeView getView()
    {
        return getTextNodeView();
    }

    public TextNodeView getTextNodeView()
    {
        return (parent == null) ? this :
            (TextNodeView) ((Paragraph) parent).getFirstParagraphText(text);
    }

    /**
     * Paints the background only; DocumentView paints the text with paintText, after the
     * highlights that go below the text.
     */
    public void paint(Graphics g)
    {
        if (style.backgroundColor != null) {
            g.setColor(style.backgroundColor);
            g.fillRect(0, 0, width, height);
        }
    }

    /**
     * Maps an x within this piece to an offset in the whole text; a click in the right half of a
     * character gives the offset after it.
     */
    public int gadgetToModel(int x, int y)
    {
        final char[] chars = text.getTextChars();
        final int textLength = text.getTextLength();

        if (rangeOffset >= textLength) {
            return textLength;
        }

        final FontMetrics fm = getFontMetrics(style.font);
        int first = rangeOffset;
        int len = Math.min(rangeLength, textLength - rangeOffset);

        // Binary search of the character containing x.
        while (len > 1) {
            int l = len / 2;
            int w = fm.charsWidth(chars, first, l);
            if (x < w) {
                len = l;
            } else {
                x -= w;
                first += l;
                len -= l;
            }
        }

        int w = fm.charWidth(chars[first]) / 2;
        if (w > 0 && x >= w) {
            first++;
        }

        return first;
    }

    /**
     * Appends at most one rectangle, for the part of [offset, offset + length) shown by this
     * piece, or the caret rectangle when length is 0. A caret at the end of a piece is drawn by
     * the next piece, unless the piece ends the text.
     */
    public int modelToGadget(int offset, int length, RectangleList rectangles)
    {
        final char[] chars = text.getTextChars();
        final int textLength = text.getTextLength();
        final int first = rangeOffset;

        if (first > textLength) {
            return 0;
        }

        final int len = Math.min(rangeLength, textLength - first);
        final FontMetrics fm = getFontMetrics(style.font);
        final int lineHeight = (int) (0.5 + fm.getHeight() * style.lineHeight);

        if (len == 0) {
            if (offset != first) {
                return 0;
            }
            rectangles.appendRectangle(0, 0, 0, lineHeight);
            return 1;
        }

        if (offset < first) {
            length -= (first - offset);
            if (length < 0) {
                return 0;
            }
            offset = first;
        }

        final int last = first + len;
        if (offset + length > last) {
            length -= (offset + length - last);
            if (length < 0) {
                return 0;
            }
        }

        int x;
        int w;

        if (offset == last) {
            if (offset != textLength) {
                return 0;
            }

            // A trailing newline is drawn as the end-of-line icon.
            x = (chars[last - 1] == '\n') ?
                fm.charsWidth(chars, first, len - 1) + Icon.list[0].width :
                fm.charsWidth(chars, first, len);
            w = 0;
        } else {
            x = fm.charsWidth(chars, first, offset - first);

            if (offset + length == last && length > 0) {
                // Trailing white space counts only at the end of the text.
                w = fm.charsWidth(chars, offset, length - 1);
                char c = chars[last - 1];
                if (c == '\n') {
                    w += (last == textLength) ? Icon.list[0].width : 0;
                } else if (c == ' ' || c == '\r' || c == '\t') {
                    w += (last == textLength) ? fm.charWidth(c) : 0;
                } else {
                    w += fm.charWidth(c);
                }
            } else {
                w = fm.charsWidth(chars, offset, length);
            }
        }

        rectangles.appendRectangle(x, 0, w, lineHeight);
        return 1;
    }
}
