package com.obdelio.xmledit.guiutil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * A more capable java.awt.Label.
 * It can have multiple lines, it can be aligned, and it can have a relief.
 */
public class MultiLineLabel extends Component
{
    /**
     * Possible value for alignment.
     */
    public static final int CENTER = 0;

    /**
     * Possible value for alignment.
     */
    public static final int LEFT = 1;

    /**
     * Possible value for alignment.
     */
    public static final int RIGHT = 2;

    /**
     * Possible value for relief.
     */
    public static final int FLAT = 0;

    /**
     * Possible value for relief.
     */
    public static final int SUNKEN = 1;

    /**
     * Possible value for relief.
     */
    public static final int RAISED = 2;

    /**
     * Never null. Holds one entry per displayed line, without the '\n' separators. An empty array
     * shows nothing.
     */
    private String[] lines = new String[0];
    private int alignment = LEFT;
    private int relief = FLAT;
    private int marginWidth = 2;
    private int marginHeight = 2;

    /**
     * Constructor.
     * Create a MultiLineLabel which displays nothing.
     */
    public MultiLineLabel()
    {
        this("");
    }

    /**
     * Constructor.
     * @param text text to display.
     */
    public MultiLineLabel(String text)
    {
        this(text, LEFT);
    }

    /**
     * Constructor.
     * @param text text to display.
     * @param alignment text alignment. Must be one of CENTER, RIGHT and LEFT.
     */
    public MultiLineLabel(String text, int alignment)
    {
        this(text, alignment, FLAT);
    }

    /**
     * Constructor.
     * @param text text to display.
     * @param alignment text alignment. Must be one of CENTER, RIGHT and LEFT.
     * @param relief label's relief. Must be one of FLAT, SUNKEN and RAISED.
     */
    public MultiLineLabel(String text, int alignment, int relief)
    {
        setText(text);
        setAlignment(alignment);
        setRelief(relief);
    }

    /**
     * Inherited.
     */
    public void setForeground(Color c)
    {
        // Colors do not affect the preferred size, so only a repaint is needed.
        super.setForeground(c);
        repaint();
    }

    /**
     * Inherited.
     */
    public void setBackground(Color c)
    {
        super.setBackground(c);
        repaint();
    }

    /**
     * Inherited.
     */
    public void setFont(Font f)
    {
        super.setFont(f);
        invalidate(); // size may have changed...
        repaint();
    }

    /**
     * Set the label's text.
     * @param text the text. New-line characters (<code>'\n'</code>) are
     *             significant and cause a new line to start.
     */
    public void setText(String text)
    {
        // text must not be null. A trailing '\n' adds no empty line: "a\n\nb" gives "a", "", "b",
        // "a\n" gives only "a", and "" gives no lines.
        int n = text.length();

        // The first pass only counts lines so the array can be sized. The second pass below fills
        // it.
        int count = 0;
        int index = 0;
        int i;
        while (index < n && (i = text.indexOf('\n', index)) >= 0) {
            index = i + 1;
            ++count;
        }
        if (index != n) {
            ++count;
        }

        lines = new String[count];
        if (count > 0) {
            index = 0;
            int j = 0;

            while (index < n && (i = text.indexOf('\n', index)) >= 0) {
                lines[j++] = text.substring(index, i);
                index = i + 1;
            }

            if (index != n) {
                lines[j] = text.substring(index);
            }
        }

        invalidate(); // size may have changed...
        repaint();
    }

    /**
     * Get the label's text.
     * @return the label's text. New-line characters are used to separate lines.
     */
    public String getText()
    {
        // Every line, the last included, is followed by '\n'. A non-empty label's text therefore
        // always ends with a newline, and setText(getText()) gives back the same lines.
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < lines.length; ++i) {
            buffer.append(lines[i]);
            buffer.append('\n');
        }
        return buffer.toString();
    }

    /**
     * Set the label's alignment.
     * @param alignment the label's alignment. Must be one of CENTER,
     *                  LEFT and RIGHT.
     */
    public void setAlignment(int alignment)
    {
        // Relies on CENTER, LEFT and RIGHT being the contiguous values 0 to 2.
        if (alignment < CENTER || alignment > RIGHT) {
            throw new IllegalArgumentException("invalid alignment");
        }
        this.alignment = alignment;
        // Alignment does not change the preferred size, so no invalidate.
        repaint();
    }

    /**
     * Get the label's alignment.
     * @return the label's alignment.
     */
    public int getAlignment()
    {
        return alignment;
    }

    /**
     * Set the label's relief.
     * @param relief the label's relief. Must be one of FLAT, SUNKEN and RAISED.
     */
    public void setRelief(int relief)
    {
        // Relies on FLAT, SUNKEN and RAISED being 0 to 2. Any non-flat relief adds a 1-pixel
        // border on each side, which is why the size changes.
        if (relief < FLAT || relief > RAISED) {
            throw new IllegalArgumentException("invalid relief");
        }
        this.relief = relief;
        invalidate(); // size may have changed...
        repaint();
    }

    /**
     * Get the label's relief.
     * @return the label's relief.
     */
    public int getRelief()
    {
        return relief;
    }

    /**
     * Set the label's horizontal margin in pixels.
     */
    public void setMarginWidth(int width)
    {
        // Negative margins are clamped to 0 rather than rejected.
        if (width < 0) {
            width = 0;
        }
        marginWidth = width;

        invalidate(); // size may have changed...
        repaint();
    }

    /**
     * Get the label's horizontal margin in pixels.
     * @return the label's horizontal margin.
     */
    public int getMarginWidth()
    {
        return marginWidth;
    }

    /**
     * Set the label's vertical margin in pixels.
     */
    public void setMarginHeight(int height)
    {
        if (height < 0) {
            height = 0;
        }
        marginHeight = height;

        invalidate(); // size may have changed...
        repaint();
    }

    /**
     * Get the label's vertical margin in pixels.
     * @return the label's vertical  margin.
     */
    public int getMarginHeight()
    {
        return marginHeight;
    }

    /**
     * Inherited.
     */
    public Dimension getMinimumSize()
    {
        // The label never reports that it can shrink below its text.
        return getPreferredSize();
    }

    /**
     * Inherited.
     */
    public Dimension getPreferredSize()
    {
        FontMetrics fm = getFontMetrics(getFont());
        int lineHeight = fm.getHeight();
        int height = lineHeight * lines.length;
        int width = 0;

        for (int i = 0; i < lines.length; ++i) {
            if (lines[i].length() > 0) {
                int w = fm.stringWidth(lines[i]);
                if (w > width) {
                    width = w;
                }
            }
        }

        // An empty label still gets one pixel of width and one line of height, so layouts do not
        // collapse it to nothing.
        if (width == 0) {
            width = 1;
        }
        if (height == 0) {
            height = lineHeight;
        }

        int reliefWidth, reliefHeight;
        reliefWidth = reliefHeight = (relief == FLAT) ? 0 : 1;

        // Example: two lines 15 px high, widest 40 px, SUNKEN, margins 2: width 40 + 2*(1+2) = 46,
        // height 30 + 6 = 36.
        width += 2 * (reliefWidth + marginWidth);
        height += 2 * (reliefHeight + marginHeight);

        return new Dimension(width, height);
    }

    /**
     * Inherited.
     */
    public void paint(Graphics g)
    {
        Dimension size = getSize();
        Dimension prefsize = getPreferredSize();
        int x, y, width, height;

        // When the component is wider than preferred, the box fills it and the text is aligned
        // within the full width. When narrower, the box keeps its preferred width and is shifted
        // by alignment, so x goes negative for CENTER and RIGHT and the overflow is clipped.
        if (size.width >= prefsize.width) {
            x = 0;
            width = size.width;
        } else {
            switch (alignment) {
            case CENTER:
                x = (size.width - prefsize.width) / 2;
                break;
            case RIGHT:
                x = size.width - prefsize.width;
                break;
            default:
                x = 0;
                break;
            }
            width = prefsize.width;
        }
        // Extra vertical space stays below the text. Only a component that is too short centers
        // the box, clipping top and bottom.
        if (size.height >= prefsize.height) {
            y = 0;
            height = size.height;
        } else {
            y = (size.height - prefsize.height) / 2;
            height = prefsize.height;
        }

        g.setColor(getBackground());
        g.fillRect(x, y, width, height);

        if (relief != FLAT) {
            // draw3DRect covers width+1 by height+1 pixels, so subtract 1 to stay inside the box.
            g.draw3DRect(x, y, width-1, height-1, (relief == RAISED));
        }

        int reliefWidth, reliefHeight;
        reliefWidth = reliefHeight = (relief == FLAT) ? 0 : 1;

        // The text area is the box minus relief and margin on each side, matching
        // getPreferredSize.
        x += reliefWidth + marginWidth;
        y += reliefHeight + marginHeight;
        width -= 2 * (reliefWidth + marginWidth);
        height -= 2 * (reliefHeight + marginHeight);

        int ascent, lineHeight;

        Font font = getFont();
        FontMetrics fm = getFontMetrics(font);
        // The baseline sits maxAscent below the top so the tallest glyph is not clipped.
        ascent = fm.getMaxAscent();
        lineHeight = fm.getHeight();

        g.setFont(font);
        g.setColor(getForeground());

        int w;
        switch (alignment) {
        case CENTER:
            for (int i = 0; i < lines.length; ++i) {
                if (lines[i].length() > 0) {
                    w = fm.stringWidth(lines[i]);
                    g.drawString(lines[i], x + (width-w)/2, y+ascent);
                }
                // Empty lines are not drawn but still take a line of height.
                y += lineHeight;
            }
            break;

        case RIGHT:
            for (int i = 0; i < lines.length; ++i) {
                if (lines[i].length() > 0) {
                    w = fm.stringWidth(lines[i]);
                    g.drawString(lines[i], x + width-w, y+ascent);
                }
                y += lineHeight;
            }
            break;

        default:
            for (int i = 0; i < lines.length; ++i) {
                if (lines[i].length() > 0) {
                    g.drawString(lines[i], x, y+ascent);
                }
                y += lineHeight;
            }
            break;
        }
    }
}
