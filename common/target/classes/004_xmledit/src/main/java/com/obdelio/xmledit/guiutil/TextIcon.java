package com.obdelio.xmledit.guiutil;

import com.obdelio.xmledit.util.PlatformUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * <code>TextIcon</code> is a read-only text icon.
 */
public class TextIcon
    implements Icon
{
    private String text;
    private Font font;
    private Color foreground;
    private Color background;

    private int width;
    private int height;

    /**
     * Kept within 0..127 by setPadding, so the cast to byte never wraps.
     */
    private byte padding;

    private Color disabledForeground;
    private Color disabledBackground;

    public TextIcon(
	String text, Font font, Color foreground, Color background,
	Component c)
    {
	super();

	this.font = font;
	this.foreground = foreground;
	this.background = background;

	padding = 0;
	disabledForeground = null;
	disabledBackground = null;

	setText(text, c);
    }

    public void setText(String text, Component c) {
	this.text = text;
	relayout(c);
    }

    public String getText() {
	return text;
    }

    public void setFont(Font font, Component c) {
	this.font = font;
	relayout(c);
    }

    public Font getFont() {
	return font;
    }

    /**
     * Out-of-range values are clamped, not rejected: 200 becomes 127, and -5 becomes 0.
     */
    public void setPadding(int padding, Component c) {
	if (padding < 0) {
	    padding = 0;
	} else if (padding > Byte.MAX_VALUE) {
	    padding = Byte.MAX_VALUE;
	}

	this.padding = (byte) padding;
	relayout(c);
    }

    public int getPadding() {
	return padding;
    }

    /**
     * Needs a non-null component for font metrics. The size is recomputed only here, so color
     * setters never change it.
     */
    private void relayout(Component c) {
	FontMetrics metrics = c.getFontMetrics(font);

	width = metrics.stringWidth(text);
	// Empty text still gets the width of 'x', so the icon never collapses to zero width.
	if (width <= 0) {
	    width = metrics.charWidth('x');
	}

	height = metrics.getAscent() + metrics.getDescent();

	// Padding is added on each side. Text 40 wide with ascent+descent 14 and padding 3 gives a
	// 46x20 icon.
	width += 2 * padding;
	height += 2 * padding;
    }

    public void setForeground(Color c) {
	foreground = c;
    }

    public Color getForeground() {
	return foreground;
    }

    public void setBackground(Color c) {
	background = c;
    }

    public Color getBackground() {
	return background;
    }

    public void setDisabledForeground(Color c) {
	disabledForeground = c;
    }

    public Color getDisabledForeground() {
	return disabledForeground;
    }

    public void setDisabledBackground(Color c) {
	disabledBackground = c;
    }

    public Color getDisabledBackground() {
	return disabledBackground;
    }

    // Icon interface.
    public int getIconWidth() {
	return width;
    }

    // Icon interface.
    public int getIconHeight() {
	return height;
    }

    // Icon interface.
    public void paintIcon(Component c, Graphics g, int x, int y) {
	// Works on a copy so hints, color and font do not leak into the caller's Graphics. The copy is
	// disposed at the end.
	Graphics2D g2 = (Graphics2D) g.create();

	if (ANTIALIAS_TEXT) {
	    g2.setRenderingHint(
                RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
	    g2.setRenderingHint(
                RenderingHints.KEY_FRACTIONALMETRICS,
                RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
	}

	boolean enabled = c.isEnabled();

	if (background != null) {
            Color bg;

            if (enabled) {
		bg = background;
	    } else {
		if (disabledBackground != null) {
		    bg = disabledBackground;
		} else {
		    bg = c.getBackground().darker().darker();
		}
	    }

	    g2.setColor(bg);
	    g2.fillRect(x, y, width, height);
	}

	Color fg;

	if (enabled) {
	    if (foreground != null) {
		fg = foreground;
	    } else {
		fg = c.getBackground();
	    }
	} else {
	    if (disabledForeground != null) {
		fg = disabledForeground;
	    } else {
		fg = c.getBackground().darker();
	    }
	}

	g2.setColor(fg);
	g2.setFont(font);
	g2.drawString(
	    text, x + padding, y + padding + g2.getFontMetrics().getAscent());

	g2.dispose();
    }

    /**
     * Computed once at class load. It is on only off Mac OS and when the system property
     * swing.aatext is "true".
     */
    private static final boolean ANTIALIAS_TEXT =
	!PlatformUtil.IS_MAC_OS &&
	"true".equals(System.getProperty("swing.aatext"));
}
