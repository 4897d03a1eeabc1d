package com.obdelio.xmledit.guiutil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

/**
 * A one-pixel raised or sunken edge, drawn in brighter and darker shades of a background color,
 * around an empty padding.
 */
public class ThinBorder
    implements Border
{
    private Color topLeft;
    private Color bottomRight;
    private Insets insets;

    /**
     * Same as <code>ThinBorder(background, raised, 2, 1)</code>.
     */
    public ThinBorder(Color background, boolean raised)
    {
        this(background, raised, 2, 1);
    }

    /**
     * @param hPadding the room left and right of the content, inside the edge.
     * @param vPadding the room above and below the content, inside the edge.
     */
    public ThinBorder(Color background, boolean raised,
                      int hPadding, int vPadding)
    {
        Color brighter = background.brighter();
        Color darker = background.darker();
        topLeft = raised ? brighter : darker;
        bottomRight = raised ? darker : brighter;
        insets = new Insets(1 + vPadding, 1 + hPadding, 1 + vPadding, 1 + hPadding);
    }

    public Insets getBorderInsets(Component c)
    {
        return (Insets) insets.clone();
    }

    public boolean isBorderOpaque()
    {
        return false;
    }

    public void paintBorder(Component c, Graphics g,
                            int x, int y, int width, int height)
    {
        g.setColor(topLeft);
        g.drawLine(x, y, x + width - 1, y);
        g.drawLine(x, y, x, y + height - 1);
        g.setColor(bottomRight);
        g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
        g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
    }
}
