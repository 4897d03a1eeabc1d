package com.obdelio.awtutil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * A component that draws text split at '\n' characters, one row per line. It supports horizontal
 * alignment, an optional one-pixel 3D border, and margins.
 */
public class MultiLineLabel
    extends Component
{
    /**
       Alignment constant (for horizontal alignment) that
       specifies a center alignment.
     */
    public static final int CENTER = 0;

    /**
       Alignment constant (for horizontal alignment) that
       specifies a left alignment.
     */
    public static final int LEFT = 1;

    /**
       Alignment constant (for horizontal alignment) that
       specifies a right alignment.
     */
    public static final int RIGHT = 2;

    /**
       Relief constant that specifies that no border shall be drawn
       around this <code>MultiLineLabel</code>.
     */
    public static final int FLAT = 0;

    /**
       Relief constant that specifies that a sunken border shall be
       drawn around this <code>MultiLineLabel</code>.
     */
    public static final int SUNKEN = 1;

    /**
       Relief constant that specifies that a raised border shall be
       drawn around this <code>MultiLineLabel</code>.
     */
    public static final int RAISED = 2;

    private String[] lines = new String[0];
    private int alignment = LEFT;
    private int relief = FLAT;
    private int marginWidth = 2;
    private int marginHeight = 2;

    /**
       Constructs a <code>MultiLineLabel</code>.
     */
    public MultiLineLabel()
    {
        this("");
    }

    /**
       Constructs a <code>MultiLineLabel</code>.
       @param text this component's displayed text.
     */
    public MultiLineLabel(String text)
    {
        this(text, LEFT);
    }

    /**
       Constructs a <code>MultiLineLabel</code>.
       @param text this component's displayed text.
       @param alignment horizontal alignment constant
       (LEFT, RIGHT or CENTER).
     */
    public MultiLineLabel(String text, int alignment)
    {
        this(text, alignment, FLAT);
    }

    /**
       Constructs a <code>MultiLineLabel</code>.
       @param text this component's displayed text.
       @param alignment horizontal alignment constant
       (LEFT, RIGHT or CENTER).
       @param relief relief constant (FLAT, SUNKEN or
       RAISED) specifying the kind of border to be
       drawn around this <code>MultiLineLabel</code>.
     */
    public MultiLineLabel(String text, int alignment, int relief)
    {
        setText(text);
        setAlignment(alignment);
        setRelief(relief);
    }

    /**
     * Colors affect only painting, so a repaint is enough.
     */
    public void setForeground(Color color)
    {
        super.setForeground(color);
        repaint();
    }

    public void setBackground(Color color)
    {
        super.setBackground(color);
        repaint();
    }

    public void setFont(Font font)
    {
        // A font change alters the preferred size, so the layout is invalidated as well as
        // repainted.
        super.setFont(font);
        invalidate();
        repaint();
    }

    /**
     * Splits the text in two passes, counting lines first and then filling them. Leading and inner
     * newlines produce empty lines, but a trailing newline does not add one. For example, "a\n\nb"
     * gives [a,"",b], "a\n" gives [a], "\n" gives [""], and "" gives no lines. The text must not
     * be null.
     */
    public void setText(String text)
    {
        int length = text.length();
        int lineCount = 0;

        int prevPos = 0;
        while (prevPos < length) {
            int pos = text.indexOf('\n', prevPos);
            if (pos < 0) {
                break;
            }

            prevPos = pos+1;
            ++lineCount;
        }

        if (prevPos != length) {
            ++lineCount;
        }

        lines = new String[lineCount];
        if (lineCount > 0) {
            lineCount = 0;

            prevPos = 0;
            while (prevPos < length) {
                int pos = text.indexOf('\n', prevPos);
                if (pos < 0) {
                    break;
                }

                lines[lineCount++] = text.substring(prevPos, pos);
                prevPos = pos+1;
            }

            if (prevPos != length) {
                lines[lineCount] = text.substring(prevPos);
            }
        }

        invalidate();
        repaint();
    }

    /**
     * Every line, including the last, is followed by '\n'. So "a\nb" comes back as "a\nb\n", which
     * setText splits into the same lines. A label with no lines returns "".
     */
    public String getText()
    {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < lines.length; ++i) {
            buffer.append(lines[i]);
            buffer.append('\n');
        }

        return buffer.toString();
    }

    /**
       @param alignment horizontal alignment: CENTER, LEFT or
       RIGHT.
       @exception IllegalArgumentException when alignment is
       invalid.
     */
    public void setAlignment(int alignment)
    {
        // This check relies on CENTER, LEFT and RIGHT being the contiguous values 0 to 2.
        if (alignment < CENTER || alignment > RIGHT) {
            throw new IllegalArgumentException("invalid alignment");
        }

        this.alignment = alignment;
        // Alignment does not change the size, so no invalidate is needed.
        repaint();
    }

    /**
       Returns the horizontal alignment of this
       <code>MultiLineLabel</code>.
       @return horizontal alignment: CENTER, LEFT or RIGHT.
     */
    public int getAlignment()
    {
        return alignment;
    }

    /**
       Sets the relief attribute of this <code>MultiLineLabel</code>.
       @param relief relief constant specifying the kind of
       border to be drawn around this <code>MultiLineLabel</code>:
       FLAT, SUNKEN or RAISED.
       @exception IllegalArgumentException when relief is invalid.
     */
    public void setRelief(int relief)
    {
        if (relief < FLAT || relief > RAISED) {
            throw new IllegalArgumentException("invalid relief");
        }

        this.relief = relief;
        // The relief decides whether a border pixel is added on each side, so the size can change.
        invalidate();
        repaint();
    }

    /**
       Returns the relief attribute of this
       <code>MultiLineLabel</code>: FLAT, SUNKEN or RAISED.
       @return relief relief.
     */
    public int getRelief()
    {
        return relief;
    }

    /**
       Sets the width of the horizontal margin between this
       <code>MultiLineLabel</code>'s displayed text (or
       border) and the leftmost and rightmost pixels of the
       displayed text.
       @param width margin width; if negative, it is internally
       set to 0.
     */
    public void setMarginWidth(int width)
    {
        if (width < 0)
            width = 0;
        this.marginWidth = width;
        invalidate();
        repaint();
    }

    /**
       Returns this <code>MultiLineLabel</code>'s horizontal margin
       width.
       @return margin width; this margin width is between this
       <code>MultiLineLabel</code>'s displayed text (or
       border) and the leftmost and rightmost pixels of the
       displayed text.
     */
    public int getMarginWidth()
    {
        return marginWidth;
    }

    /**
       Sets the height of the vertical margin between this
       <code>MultiLineLabel</code>'s displayed text (or
       border) and the uppermost and lowermost pixels of the
       displayed text.
       @param height margin height; if negative, it is internally
       set to 0.
     */
    public void setMarginHeight(int height)
    {
        if (height < 0)
            height = 0;
        this.marginHeight = height;
        invalidate();
        repaint();
    }

    /**
       Returns this <code>MultiLineLabel</code>'s vertical margin
       height.
       @return margin height; this margin height is between this
       <code>MultiLineLabel</code>'s displayed text (or
       border) and the uppermost and lowermost pixels of the
       displayed text.
     */
    public int getMarginHeight()
    {
        return marginHeight;
    }

    /**
     * Minimum equals preferred, so layouts are not asked to shrink the label below its text.
     */
    public Dimension getMinimumSize()
    {
        return getPreferredSize();
    }

    public Dimension getPreferredSize()
    {
        FontMetrics fontMetrics = getFontMetrics(getFont());
        int lineHeight = fontMetrics.getHeight();

        int height = lineHeight*lines.length;
        int width = 0;

        for (int i = 0; i < lines.length; ++i) {
            if (lines[i].length() > 0) {
                int lineWidth = fontMetrics.stringWidth(lines[i]);
                if (lineWidth > width) {
                    width = lineWidth;
                }
            }
        }

        // An empty label still reserves 1 pixel of width and one line of height rather than
        // collapsing to zero.
        if (width == 0) width = 1;
        if (height == 0) height = lineHeight;

        // The border and margin are added on both sides. For example, text of 100x30 with a SUNKEN
        // relief and margins of 2 gives 106x36.
        int border = (relief == FLAT ? 0 : 1);
        width += 2*(border+marginWidth);
        height += 2*(border+marginHeight);

        return new Dimension(width, height);
    }

    public void paint(Graphics g)
    {
        Dimension dim = getSize();
        Dimension bestDim = getPreferredSize();

        int x, width;
        // When the label is smaller than preferred, the drawing area keeps the preferred size and
        // is centered, so the text is clipped evenly. For example, a width of 80 with a preferred
        // width of 100 gives x = -10.
        if (dim.width >= bestDim.width) {
            x = 0;
            width = dim.width;
        } else {
            x = (dim.width-bestDim.width)/2;
            width = bestDim.width;
        }

        int y, height;
        if (dim.height >= bestDim.height) {
            y = 0;
            height = dim.height;
        } else {
            y = (dim.height-bestDim.height)/2;
            height = bestDim.height;
        }                

        if (relief != FLAT) {
            g.setColor(getBackground());
            // draw3DRect derives its light and dark edges from the current color, so the
            // background is set first. The -1 is needed because draw3DRect covers width+1 by
            // height+1 pixels.
            g.draw3DRect(x, y, width-1, height-1, (relief == RAISED));
        }

        int border = (relief == FLAT ? 0 : 1);
        x += border+marginWidth;
        y += border+marginHeight;
        width -= 2*(border+marginWidth);
        height -= 2*(border+marginHeight);

        FontMetrics fontMetrics = getFontMetrics(getFont());
        // Each baseline sits maxAscent below the top of its row, so the tallest glyphs stay inside
        // their lineHeight row.
        int maxAscent = fontMetrics.getMaxAscent();
        int lineHeight = fontMetrics.getHeight();

        g.setColor(getForeground());

        switch (alignment) {
        case CENTER:
            for (int i = 0; i < lines.length; ++i) {
                // Empty lines are not drawn but still advance y, so blank lines keep their space.
                if (lines[i].length() > 0) {
                    int lineWidth = fontMetrics.stringWidth(lines[i]);
                    g.drawString(lines[i], x + (width-lineWidth)/2, y + maxAscent);
                }
                y += lineHeight;
            }
            break;

        case RIGHT:
            for (int i = 0; i < lines.length; ++i) {
                if (lines[i].length() > 0) {
                    int lineWidth = fontMetrics.stringWidth(lines[i]);
                    g.drawString(lines[i], x + width-lineWidth, y + maxAscent);
                }
                y += lineHeight;
            }
            break;

        // setAlignment accepts only three values, so this branch serves LEFT.
        default:
            // case LEFT:
            for (int i = 0; i < lines.length; ++i) {
                if (lines[i].length() > 0) {
                    g.drawString(lines[i], x, y + maxAscent);
                }
                y += lineHeight;
            }
            break;
        }
    }
}
