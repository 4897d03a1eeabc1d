package com.obdelio.xmledit.guiutil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A special icon which is a simple two-dimensional text (e.g. "2D") of a given
 * font and color.
 *
 */
public final class TextIcon
    implements Icon
{
    private String text;
    private Font font;
    private Color foreground;
    private Color background;
    private int width, height;
    /**
     * padding is kept in a byte, which is why the constructor clamps it to 0..127.
     */
    private byte padding;

    public TextIcon(Component context,
                    String text,
                    Font font,
                    Color foreground, Color background)
    {
        this(context, text, font, foreground, background, 0);
    }
    
    public TextIcon(Component context,
                    String text,
                    Font font,
                    Color foreground, Color background,
                    int padding)
    {
        this.font = font;
        this.foreground = foreground;
        this.background = background;
        if (padding < 0) {
            padding = 0;
        } else if (padding > 127) {
            padding = 127;
        }
        this.padding = (byte) padding;

        changeText(context, text);
    }

    public void changeText(Component context, String text)
    {
        this.text = text;

        FontMetrics metrics = context.getFontMetrics(font);
        width = metrics.stringWidth(text);
        // Empty text measures 0 wide. The width of 'x' keeps the icon from being zero-width.
        if (width <= 0) {
            width = metrics.charWidth('x');
        }
        height = metrics.getAscent() + metrics.getDescent();

        // Padding applies to every side. Text measuring 30x14 with padding 2 gives a 34x18 icon.
        width += 2 * padding;
        height += 2 * padding;
    }
                              
    public int getIconWidth()
    {
        return width;
    }

    public int getIconHeight()
    {
        return height;
    }

    public void paintIcon(Component context, Graphics g, int x, int y)
    {
        // The copy keeps the color and font changes from reaching the caller's graphics.
        g = g.create();

        boolean enable = context.isEnabled();
        if (background != null) {
            Color c;

            if (enable) {
                c = background;
            } else {
                // When disabled, the background and foreground are derived from the component's
                // background.
                c = context.getBackground().darker().darker();
            }
            g.setColor(c);
            g.fillRect(x, y, width, height);
        }

        Color c;
        if (foreground != null) {
            if (enable) {
                c = foreground;
            } else {
                c = context.getBackground().darker();
            }
        } else {
            // With no foreground, the text is drawn in the component's background color.
            c = context.getBackground();
        }
        g.setColor(c);
        g.setFont(font);
        g.drawString(text,
            x + padding,
            y + padding + g.getFontMetrics().getAscent());

        g.dispose();
    }
}
