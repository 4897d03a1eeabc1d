package com.obdelio.xmledit.guiutil;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * An icon that paints nothing, keeping the place of a missing one.
 */
public class PlaceholderIcon implements Icon
{
    private final int width;
    private final int height;

    public PlaceholderIcon(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    public void paintIcon(Component c, Graphics g, int x, int y)
    {
    }

    public int getIconWidth()
    {
        return width;
    }

    public int getIconHeight()
    {
        return height;
    }
}
