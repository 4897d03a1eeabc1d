/*
 * Lays out and paints a gadget framed by a Style's border and padding, and provides static helpers
 * that other styled gadgets reuse. layout shrinks the incoming constraints by the border and
 * padding, lets the subclass size its content through layoutContent, then adds the decorations
 * back to width and height. paint draws the background and border with drawBox, translates the
 * graphics to the content origin and then calls paintContent. The static methods draw backgrounds,
 * framed borders and tiled placeholders for empty content. They also derive content constraints
 * from a parent's constraints and size an empty content from the font.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.Gadget;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

public abstract class Box extends Gadget implements Styled
{
    /**
     * Shared default used by the no-argument constructor; every box built that way refers to this
     * one instance, so changing its fields affects all of them.
     */
    public static final Style DEFAULT_STYLE = new Style();

    /**
     * Read directly on every layout and paint, so it must be non-null before either is called.
     */
    protected Style style;

    protected Box()
    {
        this(DEFAULT_STYLE);
    }

    protected Box(Style style)
    {
        this.style = style;
    }

    /**
     * The new style takes effect only at the next layout and paint; nothing here triggers them.
     */
    public void setStyle(Style style)
    {
        this.style = style;
    }

    public Style getStyle()
    {
        return style;
    }

    /**
     * Worked example: borderWidth 2, paddingLeft 3 and paddingRight 1 give decorWidth 8, so a
     * constrainedWidth of 100 reaches layoutContent as 92, and a content width of 50 ends as a box
     * width of 58.
     */
    public void layout(int constrainedWidth, int constrainedHeight, 
        boolean recursive)
    {
        // The border counts twice because it is drawn on both sides, while padding counts once per
        // side.
        final int decorWidth = 2*style.borderWidth + style.paddingLeft + 
            style.paddingRight;

        final int decorHeight = 2*style.borderWidth + style.paddingTop + 
            style.paddingBottom;

        // Constrained sizes we give the content are the true pixels available
        // for it excluding the space taken by our decorations. Subtracting
        // the decorations might yield a value <= 0 (which is interpreted as
        // "no limit"). Therefore, pass at least 1 in that case.

        if (constrainedWidth > 0) {        
            constrainedWidth -= decorWidth;
            if (constrainedWidth <= 0) {
                // For example, a constrainedWidth of 5 with decorWidth 8 gives -3, which becomes
                // 1.
                constrainedWidth = 1;
            }
        }

        if (constrainedHeight > 0) {
            constrainedHeight -= decorHeight;
            if (constrainedHeight <= 0) {
                constrainedHeight = 1;
            }
        }

        // layoutContent must leave width and height holding the content size only, because the two
        // additions below rely on that.
        layoutContent(constrainedWidth, constrainedHeight, recursive);

        width += decorWidth;
        height += decorHeight;
    }

    /**
     * Sets width and height to the size of the content. By default the content is empty.
     */
    protected void layoutContent(int constrainedWidth, 
        int constrainedHeight, boolean recursive)
    {
        // With a zero content size, layout makes the box exactly its border plus padding in each
        // direction.
        width = height = 0;
    }

    public void paint(Graphics g)
    {
        // The background and border are drawn at the untranslated origin over the full box size,
        // before the content offset is applied.
        drawBox(g, style, width, height);

        // Content is painted relative to the content area.
        g.translate(style.borderWidth + style.paddingLeft,
            style.borderWidth + style.paddingTop);

        // g is still translated when paintContent runs, and the translation is not undone here, so
        // subclasses paint in content coordinates starting at 0,0.
        paintContent(g);
    }

    /**
     * Called with g already offset to the top-left corner of the content area.
     */
    protected abstract void paintContent(Graphics g);

    /**
     * The fill happens before the border so the border lines land on top of it; a null
     * backgroundColor leaves the existing pixels showing.
     */
    public static void drawBox(Graphics g, Style style, int width, int height)
    {
        if (style.backgroundColor != null) {
            g.setColor(style.backgroundColor);

            // The whole clip rectangle is filled, not just width x height.
            Rectangle clip = g.getClipBounds();

            g.fillRect(clip.x, clip.y, clip.width, clip.height);
        }

        drawBorder(g, style, width, height);
    }

    /**
     * Paints the border alone of a width x height box at the graphics origin, as drawBox does.
     */
    public static void drawBorder(Graphics g, Style style, int width, int height)
    {
        // A borderStyle of character zero, or a borderWidth of zero or less, draws nothing.
        if (style.borderStyle == '\0' || style.borderWidth <= 0) {
            return;
        }

        // A side is drawn only when its color is set, and a null color also stops the neighbouring
        // sides from slanting their ends into that corner.
        final boolean topSide = (style.borderTopColor != null);
        final boolean rightSide = (style.borderRightColor != null);
        final boolean bottomSide = (style.borderBottomColor != null);
        final boolean leftSide = (style.borderLeftColor != null);

        if (!topSide && !rightSide && !bottomSide && !leftSide) {
            return;
        }

        Rectangle clip = g.getClipBounds();

        // The border is painted as up to three bands from the outer edge inward: thick1 lines in
        // the first color, a gap of thick2 unpainted lines, then thick3 lines in the third color;
        // a thick3 of 0 skips the inner band.
        int thick1 = 0, thick2 = 0, thick3 = 0;

        Color topColor1 = null, topColor3 = null;
        Color rightColor1 = null, rightColor3 = null;
        Color bottomColor1 = null, bottomColor3 = null;
        Color leftColor1 = null, leftColor3 = null;

        switch (style.borderStyle) {
        // With borderWidth 7 this gives thick1 2, a gap of 2 and thick3 3, so the inner band takes
        // the remainder of the division.
        case 4:
            // Two lines of the same color separated by a gap.
            thick1 = thick2 = style.borderWidth/3;
            thick3 = style.borderWidth - 2*thick1;

            if (topSide) {
                topColor1 = topColor3 = style.borderTopColor;
            }

            if (rightSide) {
                rightColor1 = rightColor3 = style.borderRightColor;
            }

            if (bottomSide) {
                bottomColor1 = bottomColor3 = style.borderBottomColor;
            }

            if (leftSide) {
                leftColor1 = leftColor3 = style.borderLeftColor;
            }
            break;

        // The outer half is darker on the top and left and brighter on the right and bottom, and
        // the inner half the opposite; with borderWidth 5, thick1 is 2 and thick3 is 3.
        case 5:
            thick1 = style.borderWidth/2;
            thick2 = 0;
            thick3 = style.borderWidth - thick1;

            if (topSide) {
                topColor1 = style.borderTopColor.darker();
                topColor3 = style.borderTopColor.brighter();
            }

            if (leftSide) {
                leftColor1 = style.borderLeftColor.darker();
                leftColor3 = style.borderLeftColor.brighter();
            }

            if (rightSide) {
                rightColor1 = style.borderRightColor.brighter();
                rightColor3 = style.borderRightColor.darker();
            }

            if (bottomSide) {
                bottomColor1 = style.borderBottomColor.brighter();
                bottomColor3 = style.borderBottomColor.darker();
            }
            break;

        // Same split as the previous case, with the darker and brighter colors swapped on every
        // side.
        case 6:
            thick1 = style.borderWidth/2;
            thick2 = 0;
            thick3 = style.borderWidth - thick1;

            if (topSide) {
                topColor1 = style.borderTopColor.brighter();
                topColor3 = style.borderTopColor.darker();
            }

            if (leftSide) {
                leftColor1 = style.borderLeftColor.brighter();
                leftColor3 = style.borderLeftColor.darker();
            }

            if (rightSide) {
                rightColor1 = style.borderRightColor.darker();
                rightColor3 = style.borderRightColor.brighter();
            }

            if (bottomSide) {
                bottomColor1 = style.borderBottomColor.darker();
                bottomColor3 = style.borderBottomColor.brighter();
            }
            break;

        // A single band over the full width, darkened on the top and left and brightened on the
        // right and bottom.
        case 7:
            thick1 = style.borderWidth;

            if (topSide) {
                topColor1 = style.borderTopColor.darker();
            }

            if (leftSide) {
                leftColor1 = style.borderLeftColor.darker();
            }

            if (rightSide) {
                rightColor1 = style.borderRightColor.brighter();
            }

            if (bottomSide) {
                bottomColor1 = style.borderBottomColor.brighter();
            }
            break;

        // Mirror of the previous case: the top and left are brightened and the right and bottom
        // darkened.
        case 8:
            thick1 = style.borderWidth;

            if (topSide) {
                topColor1 = style.borderTopColor.brighter();
            }

            if (leftSide) {
                leftColor1 = style.borderLeftColor.brighter();
            }

            if (rightSide) {
                rightColor1 = style.borderRightColor.darker();
            }

            if (bottomSide) {
                bottomColor1 = style.borderBottomColor.darker();
            }
            break;

        // Any other nonzero code draws one solid band in the side colors as given.
        default:
            thick1 = style.borderWidth;

            if (topSide) {
                topColor1 = style.borderTopColor;
            }

            if (rightSide) {
                rightColor1 = style.borderRightColor;
            }

            if (bottomSide) {
                bottomColor1 = style.borderBottomColor;
            }

            if (leftSide) {
                leftColor1 = style.borderLeftColor;
            }
            break;
        }

        // Last visible row, inclusive; the vertical sides clamp their lines to clipY1..clipY2.
        final int clipY1 = clip.y;
        final int clipY2 = clipY1 + clip.height - 1;

        int x1, y1, x2, y2;

        // The top band is skipped when the clip starts below it. Each line is one pixel lower than
        // the last, and one pixel shorter at each end where the adjacent side exists, so each
        // corner is split diagonally between its two sides. For example, with a 3-pixel top and
        // left border the top lines start at x 0, 1 and 2.
        if (topSide && clipY1 < style.borderWidth) {
            x1 = 0;
            y1 = 0;
            y2 = 0;
            x2 = width - 1;
            g.setColor(topColor1);

            for (int i = 0; i < thick1; ++i) {
                g.drawLine(x1, y1, x2, y2);
                if (leftSide) {
                    ++x1;
                }

                ++y1;
                if (rightSide) {
                    --x2;
                }

                y2 = y1;
            }

            // The gap is crossed by advancing all coordinates thick2 steps at once, which keeps
            // the diagonal corners continuous across it.
            if (thick3 > 0) {
                if (leftSide) {
                    x1 += thick2;
                }

                y1 += thick2;
                if (rightSide) {
                    x2 -= thick2;
                }

                y2 = y1;
                g.setColor(topColor3);

                for (int i = 0; i < thick3; ++i) {
                    g.drawLine(x1, y1, x2, y2);
                    if (leftSide) {
                        ++x1;
                    }

                    ++y1;
                    if (rightSide) {
                        --x2;
                    }

                    y2 = y1;
                }
            }
        }

        // Drawn only when the clip reaches into the rightmost borderWidth columns. Lines move one
        // column left per step and are shortened at the top and bottom ends where those sides
        // exist.
        if (rightSide && 
            (clip.x + clip.width) > (width - style.borderWidth)) {

            x2 = x1 = width - 1;
            y1 = 0;
            y2 = height - 1;
            g.setColor(rightColor1);

            for (int i = 0; i < thick1; ++i) {
                // Only the y range is clamped to the clip; x always stays inside the border band.
                g.drawLine(x1, (y1<clipY1) ? clipY1 : y1, 
                           x2, (y2>clipY2) ? clipY2 : y2);
                --x1;
                if (topSide) {
                    ++y1;
                }

                x2 = x1;
                if (bottomSide) {
                    --y2;
                }
            }

            if (thick3 > 0) {
                x1 -= thick2;
                if (topSide) {
                    y1 += thick2;
                }

                x2 = x1;
                if (bottomSide) {
                    y2 -= thick2;
                }

                g.setColor(rightColor3);

                for (int i = 0; i < thick3; ++i) {
                    g.drawLine(x1, (y1<clipY1) ? clipY1 : y1, 
                               x2, (y2>clipY2) ? clipY2 : y2);
                    --x1;
                    if (topSide) {
                        ++y1;
                    }

                    x2 = x1;
                    if (bottomSide) {
                        --y2;
                    }
                }
            }
        }

        // Mirror of the top band, starting at the last row and moving up.
        if (bottomSide && 
            (clipY1 + clip.height) > (height - style.borderWidth)) {

            x1 = 0;
            y2 = y1 = height - 1;
            x2 = width - 1;
            g.setColor(bottomColor1);

            for (int i = 0; i < thick1; ++i) {
                g.drawLine(x1, y1, x2, y2);
                if (leftSide) {
                    ++x1;
                }

                --y1;
                if (rightSide) {
                    --x2;
                }

                y2 = y1;
            }

            if (thick3 > 0) {
                if (leftSide) {
                    x1 += thick2;
                }

                y1 -= thick2;
                if (rightSide) {
                    x2 -= thick2;
                }

                y2 = y1;
                g.setColor(bottomColor3);

                for (int i = 0; i < thick3; ++i) {
                    g.drawLine(x1, y1, x2, y2);
                    if (leftSide) {
                        ++x1;
                    }

                    --y1;
                    if (rightSide) {
                        --x2;
                    }

                    y2 = y1;
                }
            }
        }
                
        // Mirror of the right band, starting at column 0 and moving right.
        if (leftSide && clip.x < style.borderWidth) {
            x1 = 0;
            x2 = 0;
            y1 = 0;
            y2 = height - 1;
            g.setColor(leftColor1);

            for (int i = 0; i < thick1; ++i) {
                g.drawLine(x1, (y1<clipY1) ? clipY1 : y1, 
                           x2, (y2>clipY2) ? clipY2 : y2);
                ++x1;
                if (topSide) {
                    ++y1;
                }

                x2 = x1;
                if (bottomSide) {
                    --y2;
                }
            }

            if (thick3 > 0) {
                x1 += thick2;
                if (topSide) {
                    y1 += thick2;
                }

                x2 = x1;
                if (bottomSide) {
                    y2 -= thick2;
                }

                g.setColor(leftColor3);

                for (int i = 0; i < thick3; ++i) {
                    g.drawLine(x1, (y1<clipY1) ? clipY1 : y1, 
                               x2, (y2>clipY2) ? clipY2 : y2);
                    ++x1;
                    if (topSide) {
                        ++y1;
                    }

                    x2 = x1;
                    if (bottomSide) {
                        --y2;
                    }
                }
            }
        }
    }

    /**
     * gadget.parent is dereferenced, so the gadget must already be attached to a parent. For
     * example, with border 1 and padding 4 on each side, a parent width of 100 becomes 90 and a
     * width of 6 becomes 1.
     */
    public static void getContentSizeConstraints(Gadget gadget, Style style, 
        Dimension constraints)
    {
        gadget.parent.getSizeConstraints(gadget, constraints);

        // See layout(). Here too, a width or height <= 0 means "no
        // constraint". Therefore, we must be careful when modifying them.

        if (constraints.width > 0) {
            constraints.width -= (2*style.borderWidth + style.paddingLeft +
                style.paddingRight);

            if (constraints.width <= 0) {
                constraints.width = 1;
            }
        }

        if (constraints.height > 0) {
            constraints.height -= (2*style.borderWidth + style.paddingTop +
                style.paddingBottom);

            if (constraints.height <= 0) {
                constraints.height = 1;
            }
        }
    }

    public static void drawEmptyContent(Graphics g, Style style, 
        int width, int height)
    {
        // Tiles the image listed at index 22 of Icon.list over the width x height area, using the
        // style's color.
        drawPattern(g, style, 22, width, height); 
    }

    /**
     * Tiles start at the origin and step by the pattern size; the last column and row are cropped
     * by copying only the top-left tileW x tileH part of the image. For example, width 10 with
     * patternW 4 gives tiles at x 0, 4 and 8, the last one 2 pixels wide.
     */
    private static void drawPattern(Graphics g, Style style, int patternId, 
        int width, int height)
    {
        Icon.Info patternInfo = Icon.list[patternId];
        Image pattern = Icon.get(patternInfo.icon, style.color, null);
        int patternW = patternInfo.width;
        int patternH = patternInfo.height;

        for (int y = 0; y < height; y += patternH) {
            int tileH = Math.min(patternH, height - y);

            for (int x = 0; x < width; x += patternW) {
                int tileW = Math.min(patternW, width - x);

                // The source and destination rectangles are the same size, so the image is never
                // scaled.
                g.drawImage(pattern, x, y, x+tileW, y+tileH, 0, 0, tileW, tileH, 
                    null);
            }
        }
    }

    public static void drawEmptyTextContent(Graphics g, Style style,
        int width, int height)
    {
        // Same tiling as drawEmptyContent, using the image at index 23.
        drawPattern(g, style, 23, width, height);
    }

    /**
     * Draws three connected lines with no pattern: down the left edge from the baseline over the
     * descent, across the width at the bottom of the descent, and back up the right edge.
     */
    public static void drawEmptyTextContent2(Graphics g, Style style,
        int width, int height)
    {
        FontMetrics metrics = g.getFontMetrics(style.font);
        int ascent = metrics.getAscent();
        int descent = metrics.getDescent();
        // Adding 0.5 before the int cast rounds a positive product to the nearest integer.
        int lineHeight = (int)(0.5 + metrics.getHeight()*style.lineHeight);
        // Centres the font's ascent plus descent within the scaled line height and yields the
        // baseline; for lineHeight 20, ascent 12 and descent 4 it is (20 + 12 - 4)/2 = 14.
        int lineY = (lineHeight + ascent - descent)/2;

        g.setColor(style.color);

        int x1 = 0, y1 = lineY;
        int x2 = 0, y2 = lineY + descent - 1;
        g.drawLine(x1, y1, x2, y2);

        x1 = width - 1;
        y1 = y2;
        g.drawLine(x2, y2, x1, y1);

        x2 = x1;
        y2 = lineY;
        g.drawLine(x1, y1, x2, y2);
    }

    /**
     * Computes the size of an empty content. 4x4 is the minimum returned
     * size. 
     */
    public static Dimension getEmptyContentSize(Gadget gadget, Style style)
    {
        // Allocates a new Dimension on each call; the overload below fills one that the caller
        // supplies.
        Dimension size = new Dimension();
        getEmptyContentSize(gadget, style, size);
        return size;
    }

    /**
     * Computes the size of an empty content. 4x4 is the minimum returned
     * size. 
     */
    public static void getEmptyContentSize(Gadget gadget, Style style,
        Dimension size)
    {
        // The metrics come from the gadget rather than from a Graphics, so no Graphics is needed.
        FontMetrics metrics = gadget.getFontMetrics(style.font);

        // Width is one 'M' and height one scaled line, rounded as in drawEmptyTextContent2; a font
        // height of 15 with lineHeight 1.2 gives 18.
        size.width = metrics.charWidth('M');
        size.height = (int)(0.5 + metrics.getHeight()*style.lineHeight);

        // The floor of 4 applies to each side separately, so a tiny font still yields a visible
        // area.
        if (size.width < 4) {
            size.width = 4;
        }

        if (size.height < 4) {
            size.height = 4;
        }
    }
}
