/*
 * Lays out a paragraph box whose children are ParagraphText pieces, each covering a character
 * range of a shared TextAccess, mixed with other styled gadgets, and keeps them split into lines.
 * layoutContent and refreshFromLine both run layoutContentFromLine. It first rebuilds the children
 * and lines arrays, breaking at words through wrapWords and putLine when style.whiteSpace is 0 and
 * otherwise only at newlines through wrapLines and doWrapLines. It then places each line
 * vertically around a baseline and horizontally by style.textAlign. A wrap from a given line keeps
 * earlier children and line starts and rebuilds the rest of both arrays. Edits reported through
 * charInserted, charDeleted and paintRelayout either resize one piece in place via refeshTextLine
 * or rewrap from an affected line, then repaint or notify the parent.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.doc.TextAccess;

import java.awt.Dimension;
import java.awt.FontMetrics;

public class Paragraph extends TextLineContainerBox
{
    public Paragraph()
    {
    }

    public Paragraph(Style style)
    {
        super(style);
    }

    /**
     * Returns the first {@link ParagraphText} produced by this paragraph
     * for text represented by <i>text</i>. Returns null if there are no
     * {@link ParagraphText} produced for <i>text</i>.
     */
    public ParagraphText getFirstParagraphText(TextAccess text)
    {
        // The match is decided by indexOfFirstParagraphText, so a different TextAccess with equal
        // content still yields null.
        int index = indexOfFirstParagraphText(text);
        return (index < 0) ? null : (ParagraphText) children[index];
    }

    /**
     * Returns the index of the first {@link ParagraphText} produced by
     * this paragraph for text represented by <i>text</i>. Returns -1 if
     * there are no {@link ParagraphText} produced for <i>text</i>.
     */
    public int indexOfFirstParagraphText(TextAccess text)
    {
        for (int i = 0; i < children.length; ++i) {
            final Gadget child = children[i];
            if (child instanceof ParagraphText) {
                final ParagraphText para = (ParagraphText) child;
                // Matching is by reference (==), not equals, so only pieces built from this very
                // TextAccess count; the lowest index wins, which is the first piece in layout
                // order.
                if (para.getTextAccess() == text) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Returns all the {@link ParagraphText} produced by
     * this paragraph for text represented by <i>text</i>. All
     * {@link ParagraphText}, if any, are assumed to be consecutive.
     */
    public void getParagraphTexts(TextAccess text,
                                  com.obdelio.xmledit.view.GadgetList list)
    {
        // first and last bound the first run of matching pieces; -1 means no match has been seen
        // yet.
        int first = -1, last = -1;
        for (int i = 0; i < children.length; ++i) {
            final Gadget child = children[i];
            if (child instanceof ParagraphText) {
                final ParagraphText para = (ParagraphText) child;
                if (para.getTextAccess() == text) {
                    if (first < 0) {
                        first = i;
                    }
                    last = i;
                    // continue skips the break below, so the run keeps growing while matching
                    // pieces are adjacent.
                    continue;
                }
            }

            // Reached only by a non-matching child; once a run has started it ends the scan, so a
            // later second run for the same text is ignored.
            if (first >= 0) {
                break;
            }
        }

        if (first >= 0) {
            // The run is inclusive at both ends: a run at indices 2..4 appends 3 gadgets. Nothing
            // is appended when the text has no piece.
            list.appendGadgets(children, first, last - first + 1);
        }
    }

    protected void layoutContent(int constrainedWidth, int constrainedHeight,
                                 boolean recursive)
    {
        layoutContentFromLine(0, constrainedWidth, recursive);
    }

    /**
     * Layouts the content of this paragraph starting with line
     * <i>fromLine</i>.
     *
     * @return the height of the damaged area
     */
    private int layoutContentFromLine(int fromLine, int constrainedWidth,
                                      boolean recursive)
    {
        // 1. Wrap into lines.

        if (style.whiteSpace == 0) {
            // Mode 0 breaks at word boundaries within the width; any other whiteSpace value breaks
            // text only at newline characters.
            wrapWords(fromLine, constrainedWidth, recursive);
        } else {
            wrapLines(fromLine, constrainedWidth, recursive);
        }

        // Metrics of the paragraph's own font drive the baseline shifts used below for
        // verticalAlign values 1, 2, 4, 5 and 7.
        final FontMetrics metrics = getFontMetrics(style.font);

        // 2. Compute horizontal width of each line.
        // Also, arrange for top alignment.

        final int[] lineWidthes =
            (style.textAlign == 0) ? null :
              new int[lines.length];

        // Sizes restart from zero; when fromLine > 0, recomputeSize first adds the extent of the
        // kept lines, so damagedHeight is the height above the first rewrapped line, and with
        // textAlign 0 only the height below it is returned.
        height = width = 0;

        int damagedHeight = 0;
        if (fromLine > 0) {
            recomputeSize(fromLine, lineWidthes);
            damagedHeight = height;
        }

        for (int i = fromLine; i < lines.length; ++i) {
            final int lineFirst = lines[i];
            // Line i spans children from lines[i] up to but excluding lines[i+1], or up to the end
            // of children for the last line.
            final int lineEnd = (i+1 >= lines.length) ?
                children.length : lines[i+1];

            int lineWidth = 0;
            // lineTop and lineBottom track the vertical extent of baseline-aligned children, with
            // y measured from the baseline (negative is above it); lineHeight tracks the tallest
            // child aligned to the line box instead. The MAX/MIN sentinels mark an empty extent.
            int lineTop = Integer.MAX_VALUE;
            int lineBottom = Integer.MIN_VALUE;
            int lineHeight = 0;

            if (lineWidthes == null) {
                if (style.textIndent > 0) {
                    lineWidth = ((i == 0) ? style.textIndent : 0);
                } else if (style.textIndent < 0) {
                    lineWidth = ((i == 0) ? 0 : -style.textIndent);
                }
            }

            for (int j = lineFirst; j < lineEnd; ++j) {
                final Gadget child = children[j];
                final Style childStyle = ((Styled) child).getStyle();

                // Children are laid end to end, x being the running width: widths 30 and 40
                // starting at 0 land at x 0 and 30, and the line width becomes 70 plus any
                // positive margins.
                child.x = lineWidth;
                lineWidth += child.width;

                // vertical_align is an inline property when
                // Gadget is not a ParagraphText.

                if (! (child instanceof ParagraphText)) {
                    if (childStyle.marginLeft > 0) {
                        // A positive margin-left makes the hole box to move to
                        // the right.

                        child.x += childStyle.marginLeft;
                        lineWidth += childStyle.marginLeft;
                    }
                    // Else a zero or negative margin-left makes the whole
                    // box larger, on the left side.

                    if (childStyle.marginRight > 0) {
                        // A positive margin-right makes the whole box larger,
                        // on the right side.

                        lineWidth += childStyle.marginRight;
                    }
                    // Else a zero or negative margin-right makes the whole
                    // box larger, on the right side.

                }

                boolean relativeToLine = false;

                // In this switch child.y is set relative to the baseline; the line's top and the
                // height of earlier lines are applied in the second pass.
                switch (childStyle.verticalAlign) {
                case 0:
                    {
                        // If baseline can be computed then, align baseline
                        // of child with base line of this paragraph.
                        // Otherwise align bottom of child with base line of
                        // this paragraph.

                        int baseline = -1;
                        // Only TextLines children can report a first baseline; a negative result
                        // is treated the same as having no baseline.
                        if (child instanceof TextLines) {
                            baseline = ((TextLines) child).getFirstBaseLine();
                        }
                        if (baseline < 0) {
                            // Without a baseline the child's bottom edge sits on the baseline, so
                            // a child of height 12 gets y = -12.
                            child.y = -child.height;
                        } else {
                            child.y = -baseline;
                        }
                    }
                    break;

                case 1:
                case 2:
                    {
                        // Value 2 raises the child by the font descent and value 1 lowers it by
                        // the same amount; otherwise it is placed as value 0 places it.
                        int shift = (childStyle.verticalAlign == 2) ?
                            -metrics.getDescent() :
                            metrics.getDescent();

                        int baseline = -1;
                        if (child instanceof TextLines) {
                            baseline = ((TextLines) child).getFirstBaseLine();
                        }
                        if (baseline < 0) {
                            child.y = shift - child.height;
                        } else {
                            child.y = shift - baseline;
                        }
                    }
                    break;

                case 4:
                    // The child's top edge meets the font's ascent line above the baseline.
                    child.y = - metrics.getAscent();
                    break;

                case 5:
                    // Centers the child on the point (ascent - descent) / 2 above the baseline:
                    // ascent 12, descent 4 and child height 10 give y = -4 - 5 = -9.
                    child.y = - (metrics.getAscent() - metrics.getDescent()) / 2 -
                        child.height / 2;
                    break;

                case 7:
                    // The child's bottom edge meets the font's descent line below the baseline.
                    child.y = metrics.getDescent() - child.height;
                    break;

                default:
                    // Any other value, including 3 and 6, is positioned against the whole line in
                    // the second pass and here only counts toward lineHeight.
                    relativeToLine = true;
                    break;
                }

                if (relativeToLine) {
                    if (child.height > lineHeight) {
                        lineHeight = child.height;
                    }
                } else {
                    // 1st step: top alignment.

                    if (child.y < lineTop) {
                        lineTop = child.y;
                    }

                    if (child.y + child.height > lineBottom) {
                        lineBottom = child.y + child.height;
                    }
                }
            }

            if (lineWidth > width) {
                width = lineWidth;
            }
            if (lineWidthes != null) {
                lineWidthes[i] = lineWidth;
            }

            // With no baseline-aligned child on the line, the extent becomes the tallest
            // line-relative child sitting just above the baseline.
            if (lineTop == Integer.MAX_VALUE) {
                lineTop = -lineHeight;
                lineBottom = 0;
            }

            // When line-relative children are taller than the baseline extent, that extent is
            // centered in them by raising lineTop half the difference: an extent of -12..4 (16)
            // and a 20-high child give lineTop -14 and lineHeight 20. Otherwise the extent sets
            // the line height.
            if (lineHeight > lineBottom - lineTop) {
                lineTop -= (lineHeight - (lineBottom - lineTop)) / 2;
            } else {
                lineHeight = lineBottom - lineTop;
            }

            // 2nd step: align non-inline elements.

            for (int j = lineFirst; j < lineEnd; ++j) {
                final Gadget child = children[j];
                final Style childStyle = ((Styled) child).getStyle();

                switch (childStyle.verticalAlign) {
                case 3:
                    // Value 3 puts the child's top on the line's top, which is the running height
                    // of earlier lines; value 6 below puts its bottom on the line's bottom
                    // instead.
                    child.y = height;
                    break;

                case 6:
                    child.y = height + lineHeight - child.height;
                    break;

                default:
                    // 3rd step: lame inline to non-inline adjustment.

                    child.y = height + (child.y - lineTop);
                    break;
                }
            }

            if (i == 0) {
                firstBaseLine = -lineTop;
            }
            if (i == lines.length-1) {
                lastBaseLine = height - lineTop;
            }

            height += lineHeight;
        }

        // A positive constraint makes the paragraph at least that wide, so the alignment shifts in
        // step 3 spread lines over the full available width.
        if (constrainedWidth > 0 && width < constrainedWidth) {
            width = constrainedWidth;
        }

        // The 3x3 minimum keeps even an empty paragraph from collapsing to zero size.
        if (width < 3) {
            width = 3;
        }
        if (height < 3) {
            height = 3;
        }

        if (lineWidthes == null) {
            // Left-aligned content needs no shift, so only the rewrapped part below the kept lines
            // is reported as damaged.
            return height - damagedHeight;
        }

        // 3. Apply horizontal alignment.

        final int x0 = style.borderWidth + style.paddingLeft;

        // Kept lines already carry the x0 offset plus an earlier alignment shift; moving each back
        // so its first child starts at x0 lets the shift below be applied again from scratch.
        // Rewrapped lines start at 0 and receive x0 afterwards, as refreshFromLine does.
        for (int i = 0; i < fromLine; ++i) {
            final int lineFirst = lines[i];
            final int lineEnd = (i+1 >= lines.length) ?
                children.length : lines[i+1];

            final int shift = -children[lineFirst].x + x0;

            for (int j = lineFirst; j < lineEnd; ++j) {
                children[j].x += shift;
            }
        }

        for (int i = 0; i < lines.length; ++i) {
            final int lineFirst = lines[i];
            final int lineEnd = (i+1 >= lines.length) ?
                children.length : lines[i+1];

            int shift = 0;
            // Value 1 shifts each line by all of its free space and value 2 by half of it: in a
            // 200-wide paragraph a 150-wide line moves by 50 or by 25. Other values leave lines
            // where they are.
            switch (style.textAlign) {
            case 1:
                shift = width - lineWidthes[i];
                break;
            case 2:
                shift = (width - lineWidthes[i]) / 2;
                break;
            default:
                break;
            }

            for (int j = lineFirst; j < lineEnd; ++j) {
                children[j].x += shift;
            }
        }

        // Every line may have moved, so the whole height is returned as damaged.
        return height;
    }

    private void recomputeSize(int fromLine, int[] lineWidthes)
    {
        for (int i = 0; i < fromLine; ++i) {
            final int lineFirst = lines[i];
            final int lineEnd = (i+1 >= lines.length) ?
                children.length : lines[i+1];

            int lineTop = Integer.MAX_VALUE;
            int lineBottom = Integer.MIN_VALUE;
            Gadget child;

            for (int j = lineFirst; j < lineEnd; ++j) {
                child = children[j];

                if (child.y < lineTop) {
                    lineTop = child.y;
                }
                if (child.y + child.height > lineBottom) {
                    lineBottom = child.y + child.height;
                }
            }

            child = children[lineEnd-1];
            int lineWidth = child.x + child.width -
                ((lineWidthes == null) ?
                  style.borderWidth + style.paddingLeft : children[lineFirst].x);

            if (! (child instanceof ParagraphText)) {
                // Copied from layoutContentFromLine().

                final Style childStyle = ((Styled) child).getStyle();
                if (childStyle.marginRight > 0) {
                    lineWidth += childStyle.marginRight;
                }
                // Else a zero or negative margin-right makes the whole box
                // larger, on the right side.
            }

            if (lineWidth > width) {
                width = lineWidth;
            }
            if (lineWidthes != null) {
                lineWidthes[i] = lineWidth;
            }

            // Each kept line adds the span from its children's highest top to their lowest bottom.
            height += lineBottom - lineTop;
        }
    }

    /**
     * Newline-only wrapping: children before lines[fromLine] stay; each run of adjacent pieces
     * sharing a TextAccess is re-split by doWrapLines, while other children join the current line
     * after an optional recursive layout.
     */
    private void wrapLines(int fromLine, int constrainedWidth, boolean recursive)
    {
        // With no lines yet, wrapping starts at child 0.
        final int fromChild = (lines.length > 0) ? lines[fromLine] : 0;

        final GadgetList childList = new GadgetList(children, fromChild);
        // LineList keeps line starts 0..fromLine-1 and leaves line fromLine pending, so the next
        // check() restarts it at the first rebuilt child.
        final LineList lineList = new LineList(lines, fromLine);

        for (int i = fromChild; i < children.length; ++i) {
            final Gadget child = children[i];

            if (child instanceof ParagraphText) {
                ParagraphText para = (ParagraphText) child;
                final TextAccess model = para.getTextAccess();

                // Gathers the run of adjacent pieces built from the same TextAccess; they are
                // replaced as a group because the whole text is re-split.
                int firstText = i, lastText = i;
                while (lastText + 1 < children.length &&
                       (children[lastText+1] instanceof ParagraphText))
                {
                    para = (ParagraphText) children[lastText+1];
                    if (para.getTextAccess() != model) {
                        break;
                    }

                    ++lastText;
                }

                doWrapLines(firstText, lastText, childList, lineList);
                // Skips the pieces just consumed; the loop's ++i then moves past them.
                i = lastText;
            } else {
                // Records the pending line start, if any, at this child's position, so a line can
                // begin with a non-text child.
                lineList.check(childList.count);

                if (recursive) {
                    // The child's width limit is the paragraph width minus the indent magnitude
                    // (only under textAlign 0) and minus the child's positive margins, never below
                    // 1; getSizeConstraints applies the same rule. Width 300, textIndent -20 and
                    // marginLeft 10 give 270.
                    int constrainedChildWidth = constrainedWidth;
                    if (constrainedWidth > 0) {
                        if (style.textAlign == 0) {
                            constrainedChildWidth -= Math.abs(style.textIndent);
                        }

                        // Copied from layoutContentFromLine().

                        final Style childStyle = ((Styled) child).getStyle();
                        if (childStyle.marginLeft > 0) {
                            constrainedChildWidth -= childStyle.marginLeft;
                        }
                        // Else a zero or negative margin-left makes the whole
                        // box larger, on the left side.

                        if (childStyle.marginRight > 0) {
                            constrainedChildWidth -= childStyle.marginRight;
                        }
                        // Else a zero or negative margin-right makes the
                        // whole box larger, on the right side.

                        if (constrainedChildWidth <= 0) {
                            constrainedChildWidth = 1;
                        }
                    }
                    child.layout(constrainedChildWidth, -1, true);
                }

                childList.add(child);
            }
        }

        // Both arrays are replaced together so that line starts index into the new children array.
        this.lines = lineList.toArray();
        this.children = childList.toArray();
    }

    private void doWrapLines(int firstText, int lastText,
                             GadgetList childList, LineList lineList)
    {
        ParagraphText para = (ParagraphText) children[firstText];

        final TextAccess model = para.getTextAccess();
        final int textLength = model.getTextLength();
        final char[] textChars = model.getTextChars();

        // Splitting resumes at the first piece's range offset, so text before it, already placed
        // in kept lines, is not revisited.
        int lineBegin = para.getRangeOffset();

        // Each '\n' closes a piece that includes the newline itself: "ab\ncd" scanned from offset
        // 0 yields ranges (0,3) and (3,2).
        for (int i = lineBegin; i < textLength; ++i) {
            final char c = textChars[i];
            if (c == '\n') {
                // check fixes the current line's start before this piece is added, and add(-1)
                // opens a pending line for whatever comes next, so the piece ending in '\n' closes
                // its line.
                lineList.check(childList.count);
                lineList.add(-1);

                // Existing pieces of the run are reused in order; once they run out, copies of the
                // last one are made.
                if (firstText <= lastText) {
                    para = (ParagraphText) children[firstText++];
                } else {
                    para = ((ParagraphText) children[lastText]).copy();
                }
                para.setRange(lineBegin, i+1 - lineBegin);
                // Pieces are laid out with no width limit, since in this mode they never wrap.
                para.layout(-1, -1, false);
                childList.add(para);

                lineBegin = i + 1;
            }
        }

        // Text after the last newline gets a final piece, and an empty text still gets one empty
        // piece; text ending in '\n' gets none, leaving only a pending line.
        if (lineBegin < textLength || textLength == 0) {
            lineList.check(childList.count);

            if (firstText <= lastText) {
                para = (ParagraphText) children[firstText++];
            } else {
                para = ((ParagraphText) children[lastText]).copy();
            }
            para.setRange(lineBegin, textLength-lineBegin);
            para.layout(-1, -1, false);
            childList.add(para);
        }
    }

    private void wrapWords(int fromLine, int constrainedWidth, boolean recursive)
    {
        // With nothing to wrap, lines are cleared so later loops see no lines.
        if (children.length == 0) {
            lines = new int[0];
            return;
        }

        final int fromChild = (lines.length > 0) ? lines[fromLine] : 0;

        final GadgetList childList = new GadgetList(children, fromChild);
        final LineList lineList = new LineList(lines, fromLine);

        // The concept of initial line width is applied to the last retained
        // line which may be a portion of paragraph. Possible continuation of
        // this portion should then use the whole width and not the width
        // minus text-indent.

        int maxLineWidth, remainLineWidth;

        // remainLineWidth is the room left on the line being filled and maxLineWidth the room on
        // each later line. With width 200 under textAlign 0, textIndent 20 gives 180 then 200 and
        // textIndent -20 gives 200 then 180, matching the x offsets layoutContentFromLine applies.
        // Without a positive constraint no line ever overflows.
        if (constrainedWidth > 0) {
            maxLineWidth = remainLineWidth = constrainedWidth;

            if (style.textAlign == 0) {
                if (style.textIndent > 0) {
                    remainLineWidth = constrainedWidth - style.textIndent;
                    maxLineWidth = constrainedWidth;
                } else if (style.textIndent < 0) {
                    remainLineWidth = constrainedWidth;
                    maxLineWidth = constrainedWidth + style.textIndent;
                }

                if (fromLine > 0) {
                    remainLineWidth = maxLineWidth;
                }
            }
        } else {
            maxLineWidth = remainLineWidth = Integer.MAX_VALUE;
        }

        // The current line starts at child lineBeginChild, character lineFirstChar; -1 means it
        // starts with a non-text child, which putLine emits whole.
        int lineBeginChild = fromChild;
        int lineFirstChar =
            (! (children[fromChild] instanceof ParagraphText)) ?
              -1 : ((ParagraphText) children[fromChild]).getRangeOffset();

        int lineWidth = 0;

        // The pending word, not yet added to lineWidth, starts at wordBeginChild/wordFirstChar; -1
        // means no word is pending.
        int wordBeginChild = -1;
        int wordFirstChar = -1;
        int wordWidth = 0;

        // reuse is the index in the old children array from which putLine looks for a piece to
        // recycle; it only moves forward.
        int reuse = fromChild;

        for (int i = fromChild; i < children.length; ++i) {
            final Gadget child = children[i];
            final Style childStyle = ((Styled) child).getStyle();

            if (! (child instanceof ParagraphText)) {
                if (recursive) {
                    // Same width limit as in wrapLines.
                    int constrainedChildWidth = constrainedWidth;
                    if (constrainedWidth > 0) {
                        if (style.textAlign == 0) {
                            constrainedChildWidth -= Math.abs(style.textIndent);
                        }

                        // Copied from layoutContentFromLine().

                        if (childStyle.marginLeft > 0) {
                            constrainedChildWidth -= childStyle.marginLeft;
                        }
                        // Else a zero or negative margin-left makes the whole
                        // box larger, on the left side.

                        if (childStyle.marginRight > 0) {
                            constrainedChildWidth -= childStyle.marginRight;
                        }
                        // Else a zero or negative margin-right makes the
                        // whole box larger, on the right side.

                        if (constrainedChildWidth <= 0) {
                            constrainedChildWidth = 1;
                        }
                    }
                    child.layout(constrainedChildWidth, -1, true);
                }

                // A non-text child joins the pending word with no break opportunity beside it, so
                // it moves to the next line together with any word characters directly next to it.
                if (wordBeginChild < 0) {
                    wordBeginChild = i;
                    wordFirstChar = -1;
                }

                // Copied from layoutContentFromLine().

                wordWidth += child.width;

                if (childStyle.marginLeft > 0) {
                    // A positive margin-left makes the hole box to move to
                    // the right.

                    wordWidth += childStyle.marginLeft;
                }
                // Else a zero or negative margin-left makes the whole
                // box larger, on the left side.

                if (childStyle.marginRight > 0) {
                    // A positive margin-right makes the whole box larger,
                    // on the right side.

                    wordWidth += childStyle.marginRight;
                }
                // Else a zero or negative margin-right makes the whole
                // box larger, on the right side.

                if (lineWidth + wordWidth > remainLineWidth && lineWidth > 0) {
                    // The line breaks before the pending word only when it already holds committed
                    // content; a word wider than a whole line stays on a line of its own and
                    // overflows.
                    reuse = putLine(reuse,
                                    lineBeginChild, lineFirstChar,
                                    wordBeginChild, wordFirstChar,
                                    childList, lineList);
                    // The new line stays pending until putLine's next check() starts it at the
                    // carried word's first child.
                    lineList.add(-1);

                    // Later lines use maxLineWidth, and the carried word begins the new line with
                    // its width still in wordWidth.
                    remainLineWidth = maxLineWidth;
                    lineBeginChild = wordBeginChild;
                    lineFirstChar = wordFirstChar;
                    lineWidth = 0;
                }

                continue;
            }

            ParagraphText para = (ParagraphText) child;

            // The scan below reads the whole remaining text of this model from the piece's offset,
            // so every adjacent piece of the same text is handled by this one pass.
            final TextAccess model = para.getTextAccess();

            int textLength = model.getTextLength();
            char[] textChars = model.getTextChars();
            final FontMetrics metrics = getFontMetrics(childStyle.font);
            // getWidths covers only characters below 256, so other characters fall back to
            // charWidth.
            final int[] charWidths = metrics.getWidths();

            if (textLength == 0) {
                // This ParagraphText is an empty line.

                textChars = EM;
                // Measuring one 'M' gives an empty text a nonzero width, so the final check after
                // the loop still emits a line for it.
                textLength = 1;
            }

            for (int j = para.getRangeOffset(); j < textLength; ++j) {
                final char c = textChars[j];
                int w = (c < 256) ? charWidths[c] : metrics.charWidth(c);

                switch (c) {
                case ' ':
                case '\n':
                case '\r':
                case '\t':
                    // A whitespace character that is the last of the text is measured as part of
                    // the pending word so it wraps with it; a trailing '\n' takes the width of
                    // Icon.list[0] instead of a font width.
                    if (j+1 >= textLength) {
                        if (c == '\n') {
                            w = Icon.list[0].width;
                        }

                        if (wordBeginChild < 0) {
                            wordBeginChild = i;
                            wordFirstChar = j;
                        }
                        wordWidth += w;

                        if (lineWidth + wordWidth > remainLineWidth &&
                            lineWidth > 0)
                        {
                            reuse = putLine(reuse,
                                            lineBeginChild, lineFirstChar,
                                            wordBeginChild, wordFirstChar,
                                            childList, lineList);
                            lineList.add(-1);

                            remainLineWidth = maxLineWidth;
                            lineBeginChild = wordBeginChild;
                            lineFirstChar = wordFirstChar;
                            lineWidth = 0;
                        } else {
                            // When it fits, the word, including this trailing whitespace, is
                            // committed to the line.
                            wordBeginChild = -1;
                            wordFirstChar = -1;

                            lineWidth += wordWidth;
                            wordWidth = 0;
                        }

                        // A final newline forces a break: the remaining pieces of this text are
                        // skipped and the line closes before the next child, which starts the next
                        // line at character 0 if it is a piece, or whole otherwise.
                        if (c == '\n') {
                            while (i+1 < children.length &&
                                   (children[i+1] instanceof ParagraphText))
                            {
                                para = (ParagraphText) children[i+1];
                                if (para.getTextAccess() != model) {
                                    break;
                                }

                                ++i;
                            }

                            final int nextLineBeginChild = i+1;
                            final int nextLineFirstChar =
                                (i+1 < children.length) &&
                                (children[i+1] instanceof ParagraphText) ?
                                  0 : -1;

                            reuse = putLine(reuse,
                                            lineBeginChild, lineFirstChar,
                                            nextLineBeginChild, nextLineFirstChar,
                                            childList, lineList);
                            lineList.add(-1);

                            remainLineWidth = maxLineWidth;
                            lineBeginChild = nextLineBeginChild;
                            lineFirstChar = nextLineFirstChar;
                            lineWidth = 0;

                            wordBeginChild = -1;
                            wordFirstChar = -1;
                            wordWidth = 0;
                        }

                        break;
                    }

                    // Interior whitespace ends the pending word; the word was already checked for
                    // overflow while it grew, so it is committed as is.
                    if (wordBeginChild >= 0) {
                        wordBeginChild = -1;
                        wordFirstChar = -1;

                        lineWidth += wordWidth;
                        wordWidth = 0;
                    }

                    // Spaces, tabs and '\r' that fit stay on the line; a newline, or whitespace
                    // that would overflow, ends the line right after this character, so the
                    // whitespace stays at the end of the line it closes.
                    if (c != '\n' && lineWidth + w <= remainLineWidth) {
                        lineWidth += w;
                        continue;
                    }

                    // else wrap.

                    reuse = putLine(reuse,
                                    lineBeginChild, lineFirstChar,
                                    i, j+1,
                                    childList, lineList);
                    lineList.add(-1);

                    remainLineWidth = maxLineWidth;
                    lineBeginChild = i;
                    lineFirstChar = j+1;
                    lineWidth = 0;

                    break;

                default:
                    // Any other character extends the word: with remaining width 100, lineWidth 90
                    // and "ab" at 6 + 6, adding 'b' makes 102, so "ab" moves whole to the next
                    // line.
                    if (wordBeginChild < 0) {
                        wordBeginChild = i;
                        wordFirstChar = j;
                    }
                    wordWidth += w;

                    if (lineWidth + wordWidth > remainLineWidth &&
                        lineWidth > 0)
                    {
                        reuse = putLine(reuse,
                                        lineBeginChild, lineFirstChar,
                                        wordBeginChild, wordFirstChar,
                                        childList, lineList);
                        lineList.add(-1);

                        remainLineWidth = maxLineWidth;
                        lineBeginChild = wordBeginChild;
                        lineFirstChar = wordFirstChar;
                        lineWidth = 0;
                    }
                    break;
                }
            }

            // The remaining pieces of this text were covered by the scan and are skipped.
            while (i+1 < children.length &&
                   (children[i+1] instanceof ParagraphText))
            {
                para = (ParagraphText) children[i+1];
                if (para.getTextAccess() != model) {
                    break;
                }

                ++i;
            }
        }

        // Trailing content becomes the last line, running through the last child; when lineWidth
        // and wordWidth are both 0 no line is emitted.
        if (lineWidth + wordWidth > 0) {
            reuse = putLine(reuse,
                            lineBeginChild, lineFirstChar,
                            children.length, -1, childList, lineList);
        }

        this.lines = lineList.toArray();
        this.children = childList.toArray();
    }

    /**
     * Returns the new index of obsolete children list.
     */
    private int putLine(int reuse,
                        int beginChild, int beginChar,
                        int endChild, int endChar,
                        GadgetList childList, LineList lineList)
    {
        // Fixes the pending line's start at the current child count before this line's children
        // are added.
        lineList.check(childList.count);

        // endChar > 0 means the line ends inside child endChild, which is then included up to that
        // character, as it is when the line begins and ends in one child; otherwise the line stops
        // before endChild. A line from (2,0) to (5,-1) emits children 2..4.
        final int lastChild = ((beginChild == endChild) || (endChar > 0)) ?
            endChild : endChild - 1;

        for (int i = beginChild; i <= lastChild; ++i) {
            final Gadget child = children[i];

            if (! (child instanceof ParagraphText)) {
                childList.add(child);
                continue;
            }

            final ParagraphText para = (ParagraphText) child;
            final TextAccess model = para.getTextAccess();

            ParagraphText newPara = null;
            // Recycles the next unused piece of the same text at or after reuse in the old
            // children array, copying only when none is left; reuse moves past it so no piece is
            // used twice in one wrap.
            for (int j = reuse; j < children.length; ++j) {
                final Gadget gadget = children[j];
                if (! (gadget instanceof ParagraphText)) {
                    continue;
                }

                final ParagraphText gadgetPara = (ParagraphText) gadget;
                if (gadgetPara.getTextAccess() == model) {
                    newPara = gadgetPara;
                    reuse = j + 1;
                    break;
                }
            }

            if (newPara == null) {
                newPara = para.copy();
            }

            // Only the first child starts at beginChar and only endChild stops at endChar; any
            // other piece spans its text from offset 0 to the text's full length.
            final int rangeFirst = (i == beginChild) ? beginChar : 0;
            final int rangeEnd = (i == endChild) ? endChar : model.getTextLength();

            newPara.setRange(rangeFirst, rangeEnd - rangeFirst);
            newPara.layout(-1, -1, false);
            childList.add(newPara);

            // Pieces of the same text before endChild are covered by the range just set, so they
            // are skipped.
            while (i+1 < endChild &&
                   (children[i+1] instanceof ParagraphText))
            {
                final ParagraphText nextPara = (ParagraphText) children[i+1];
                if (nextPara.getTextAccess() != model) {
                    break;
                }

                ++i;
            }
        }

        return reuse;
    }

    /**
     * Gives a child its size limit: the paragraph's content constraints with height unconstrained
     * (-1) and, when width is limited, width reduced by the indent magnitude under textAlign 0 and
     * by the child's positive margins, never below 1. It matches the limit wrapLines and wrapWords
     * pass to recursive layout, so children laid out either way agree.
     */
    public void getSizeConstraints(Gadget child, Dimension constraints)
    {
        Box.getContentSizeConstraints(this, style, constraints);
        constraints.height = -1;

        if (constraints.width > 0) {
            if (style.textAlign == 0) {
                constraints.width -= Math.abs(style.textIndent);
            }

            final Style childStyle = ((Styled) child).getStyle();
            if (childStyle.marginLeft > 0) {
                // A positive margin-left makes the hole box to move to the
                // right.

                constraints.width -= childStyle.marginLeft;
            }
            // Else a zero or negative margin-left makes the whole box larger,
            // on the left side.

            if (childStyle.marginRight > 0) {
                // A positive margin-right makes the whole box larger, on the
                // right side.

                constraints.width -= childStyle.marginRight;
            }
            // Else a zero or negative margin-right makes the whole box larger,
            // on the right side.
            if (constraints.width <= 0) {
                constraints.width = 1;
            }
        }
    }

    /**
     * A child changed size, so lines are rewrapped from that child's line without laying out other
     * children again; the damage arguments are not used here.
     */
    public void paintRelayout(Gadget child, int prevWidth, int prevHeight,
                              int damagedSide, int damagedLength)
    {
        refreshFromLine(lineIndexOfChild(indexOfChild(child)));
    }

    private int lineIndexOfChild(int childIndex)
    {
        int lineIndex = 0;

        for (int i = 1; i < lines.length; ++i) {
            if (lines[i] <= childIndex) {
                ++lineIndex;
            } else {
                break;
            }
        }

        return lineIndex;
    }

    /**
     * Incremental relayout: rewraps from fromLine within the width the parent allows, offsets only
     * rebuilt children by border and padding, then repaints itself when size and baselines are
     * unchanged or reports the change to the parent.
     */
    private void refreshFromLine(int fromLine)
    {
        final int oldWidth = width;
        final int oldHeight = height;
        final int oldFirstBaseLine = firstBaseLine;
        final int oldLastBaseLine = lastBaseLine;

        final int x0 = style.borderWidth + style.paddingLeft;
        final int y0 = style.borderWidth + style.paddingTop;
        final int decorWidth = x0 + style.borderWidth + style.paddingRight;
        final int decorBottom = style.borderWidth + style.paddingBottom;

        final Dimension constraints = new Dimension();
        // The parent's constraints cover the whole box, so decorations are removed to get the
        // content width, kept at least 1.
        parent.getSizeConstraints(this, constraints);
        constraints.height = -1;
        if (constraints.width > 0) {
            constraints.width -= decorWidth;
            if (constraints.width <= 0) {
                constraints.width = 1;
            }
        }

        int damagedHeight = layoutContentFromLine(fromLine, constraints.width, false);
        // Same as layout(width, height, true) except that layoutContent()
        // has already been called.

        final int fromChild = (lines.length > 0) ? lines[fromLine] : 0;
        // Children before fromChild kept positions that already include x0/y0, so only rebuilt
        // children are offset.
        for (int i = fromChild; i < children.length; ++i) {
            final Gadget child = children[i];
            child.x += x0;
            child.y += y0;
        }

        width += decorWidth;
        height += y0 + decorBottom;
        // Damage extends through the bottom decoration, which moves with the content.
        damagedHeight += decorBottom;

        if (fromLine == 0) {
            firstBaseLine += y0;
        }
        lastBaseLine += y0;

        if (width == oldWidth && height == oldHeight &&
             firstBaseLine == oldFirstBaseLine && lastBaseLine == oldLastBaseLine)
        {
            repaint(0, 0, width, height);
        } else if (parent != null) {
            if (width == oldWidth) {
                parent.paintRelayout(this, oldWidth, oldHeight, 2,
                                     damagedHeight);
            } else {
                parent.paintRelayout(this, oldWidth, oldHeight, 0, -1);
            }
        }
    }

    public void charInserted(char c, TextAccess text, int offset)
    {
        if (style.whiteSpace == 0) {
            switch (c) {
            case '\n':
            case '\r':
            case '\t':
            case ' ':
                {
                    // A new break opportunity can let the start of the edited word fit on the
                    // previous line, so rewrapping starts one line earlier.
                    int fromLine = lineIndexOfChild(childIndexOfTextOffset(text, offset));
                    if (fromLine > 0) {
                        --fromLine;
                    }
                    refreshFromLine(fromLine);
                }
                break;

            default:
                // Other characters try the single-piece fast path, which falls back to a rewrap
                // when the line no longer fits.
                refeshTextLine(text, offset, false);
                break;
            }
        } else {
            switch(c) {
            case '\n':
                // A new newline splits a piece, so lines are rebuilt from the one holding the
                // offset.
                refreshFromLine(lineIndexOfChild(childIndexOfTextOffset(text, offset)));
                break;

            default:
                // See comment inside charDeleted(), thus modified.

                if (offset == text.getTextLength() - 1 && offset > 0 &&
                     text.getTextChar(offset - 1) == '\n')
                {
                    refreshFromLine(lineIndexOfChild(childIndexOfTextOffset(text, offset)));
                } else {
                    refeshTextLine(text, offset, false);
                }
                break;
            }
        }
    }

    public void charDeleted(char c, TextAccess text, int offset)
    {
        if (style.whiteSpace == 0) {
            // Any deletion in word-wrap mode can let text move up to the previous line, so
            // rewrapping starts one line earlier.
            int fromLine = lineIndexOfChild(childIndexOfTextOffset(text, offset));
            if (fromLine > 0) {
                --fromLine;
            }
            refreshFromLine(fromLine);
        } else {
            switch(c) {
            case '\n':
                // Removing a newline merges two lines, so lines are rebuilt from the one holding
                // the offset.
                refreshFromLine(lineIndexOfChild(childIndexOfTextOffset(text, offset)));
                break;

            default:
                // If the last line is empty and text ends with '\n', deleting
                // an appended space or tab does not rebuild the last line since
                // it does not involve any re-wrap. Kinda workaround.

                if (offset == text.getTextLength() && offset > 0 &&
                     text.getTextChar(offset - 1) == '\n')
                {
                    // offset - 1 points at the final newline, which lies inside the last piece.
                    refreshFromLine(lineIndexOfChild(childIndexOfTextOffset(text, offset - 1)));
                } else {
                    refeshTextLine(text, offset, true);
                }
                break;
            }
        }
    }

    /**
     * Fast path for a one-character edit inside a piece alone on its line: the piece's range grows
     * or shrinks by one and, if it still fits, only that line's strip is repainted; otherwise
     * lines are rewrapped from the piece's line.
     */
    private void refeshTextLine(TextAccess text, int offset, boolean deleted)
    {
        final int childIndex = childIndexOfTextOffset(text, offset);
        // A text with no piece in this paragraph needs no work.
        if (childIndex < 0) {
            return;
        }

        int lineNumber = -1;
        final int lastLine = lines.length - 1;
        // Looks for a line that starts exactly at the piece.
        for (int i = 0; i <= lastLine; ++i) {
            if (lines[i] == childIndex) {
                lineNumber = i;
                break;
            }
        }
        // A rebuild is needed when no line starts at the piece, or when the next line, or for the
        // last line the end of children, does not come right after it.
        if ((lineNumber < 0) || ((lineNumber == lastLine) &&
                                 (childIndex != children.length-1)) ||
            ((lineNumber != lastLine) && (lines[lineNumber+1] != childIndex+1)))
        {
            // The child is not alone on its line: rebuild from its line.
            refreshFromLine(lineIndexOfChild(childIndex));
            return;
        }

        final ParagraphText para = (ParagraphText) children[childIndex];
        final int prevParaWidth = para.width;

        // Only the piece's length changes by one; its start offset stays.
        if (deleted) {
            para.setRange(para.getRangeOffset(), para.getRangeLength()-1);
        } else {
            para.setRange(para.getRangeOffset(), para.getRangeLength()+1);
        }
        para.layout(-1, -1, false);

        final int contentX = style.borderWidth + style.paddingLeft;
        int contentWidth = width - (contentX + style.paddingRight + style.borderWidth);
        if (style.textAlign == 0) {
            if (style.textIndent > 0 && lineNumber == 0) {
                contentWidth -= style.textIndent;
            } else if (style.textIndent < 0 && lineNumber > 0) {
                contentWidth += style.textIndent;
            }
        }
        if (contentWidth <= 0) {
            contentWidth = 1;
        }

        // Both the old and the new width must fit: room 200 with widths 150 then 157 passes, while
        // growing to 201 or starting at 200 or more triggers a rewrap.
        if ((prevParaWidth < contentWidth) && (para.width <= contentWidth)) {
            if (deleted) {
                // Later pieces of the same text start one character earlier after a deletion and
                // one later after an insertion; the shift stops at the first child that is not a
                // piece of this text.
                for (int i = childIndex+1; i < children.length; ++i) {
                    final Gadget child = children[i];
                    if (! (child instanceof ParagraphText)) {
                        break;
                    }

                    final ParagraphText para2 = (ParagraphText) child;
                    if (para2.getTextAccess() != text) {
                        break;
                    }
                    para2.setRange(para2.getRangeOffset() - 1,
                                   para2.getRangeLength());
                }
            } else {
                for (int i = childIndex+1; i < children.length; ++i) {
                    final Gadget child = children[i];
                    if (! (child instanceof ParagraphText)) {
                        break;
                    }

                    final ParagraphText para2 = (ParagraphText) child;
                    if (para2.getTextAccess() != text) {
                        break;
                    }
                    para2.setRange(para2.getRangeOffset() + 1,
                                   para2.getRangeLength());
                }
            }

            // Keeps right alignment (1) and centering (2): growing from 50 to 57 moves the piece
            // left by 7, or by 3 when centered, after integer division.
            switch (style.textAlign) {
            case 1:
                para.x -= para.width - prevParaWidth;
                break;
            case 2:
                para.x -= (para.width - prevParaWidth) / 2;
                break;
            default:
                break;
            }
            // The full content width of the line is repainted, since the piece may have moved as
            // well as changed width.
            repaint(contentX, para.y,
                    width - (contentX + style.paddingRight + style.borderWidth),
                    para.height);
        } else {
            refreshFromLine(lineIndexOfChild(childIndex));
        }
    }

    /**
     * Returns the first piece of text whose range contains offset; when no piece contains it, the
     * last piece of that text is returned, and -1 when the text has no piece here.
     */
    private int childIndexOfTextOffset(TextAccess text, int offset)
    {
        int childIndex = -1;

        for (int i = 0; i < children.length; ++i) {
            final Gadget child = children[i];
            if (! (child instanceof ParagraphText)) {
                continue;
            }

            final ParagraphText para2 = (ParagraphText) child;
            if (para2.getTextAccess() == text) {
                childIndex = i;
                if (para2.containsChar(offset)) {
                    break;
                }
            }
        }

        return childIndex;
    }

    /**
     * One-character text measured in wrapWords for an empty ParagraphText.
     */
    private static final char[] EM = { 'M' };

    // --------------------------------------------------------------------

    private static final class GadgetList
    {
        public Gadget[] list;
        public int count;

        /**
         * Starts with the first prevCount old children, the part a wrap keeps, in a new array of
         * the old length; the old array stays intact so putLine can still read and recycle from
         * it.
         */
        public GadgetList(Gadget[] prevList, int prevCount)
        {
            list = new Gadget[prevList.length];

            System.arraycopy(prevList, 0,
                             list, 0, prevCount);
            count = prevCount;
        }

        public void add(Gadget gadget)
        {
            if (count == list.length) {
                // Grows by doubling, starting at 2 for an empty list.
                final Gadget[] newList = new Gadget[(count == 0) ? 2 : 2 * count];
                System.arraycopy(list, 0, newList, 0, count);
                list = newList;
            }
            list[count++] = gadget;
        }

        public Gadget[] toArray()
        {
            // Trims to count so that children.length equals the number of laid-out children.
            final Gadget[] array = new Gadget[count];
            System.arraycopy(list, 0,
                             array, 0, count);
            return array;
        }
    }

    // --------------------------------------------------------------------

    private static final class LineList
    {
        public int[] list;
        public int count;

        /**
         * Wraps the given lines array itself and keeps its first count entries; entries from count
         * on are overwritten as new line starts are added, until the list grows into a new array.
         */
        public LineList(int[] list, int count)
        {
            this.list = list;
            this.count = count;

            if (count > 0) {
                /* prev last line is not a complete line */
                add(-1);
             }
        }

        /**
         * A negative last entry marks a pending line whose first child is not yet known, and check
         * sets it to offset, the current child count; on an empty list it records the first line
         * at offset.
         */
        public void check(int offset)
        {
            if (count == 0) {
                add(offset);
            } else {
                if (list[count-1] < 0) {
                    list[count-1] = offset;
                }
            }
        }

        public void add(int offset)
        {
            if (count == list.length) {
                final int[] newList = new int[(count == 0) ? 2 : 2 * count];
                System.arraycopy(list, 0,  newList, 0, count);
                list = newList;
            }
            list[count++] = offset;
        }

        public int[] toArray()
        {
            // A pending line that never received a child is dropped, so the array ends with the
            // last real line start.
            final int length = (count > 0 && list[count-1] < 0) ?
                count - 1 : count;
            final int[] array = new int[length];
            System.arraycopy(list, 0,
                             array, 0, length);
            return array;
        }
    }

    /**
     * Each element is the child index into <b>children</b> where a new line
     * begins.
     */
    // Covers the whole list of children, partially or not
    private int[] lines = new int[0];
}
