package com.obdelio.xmledit.styledgadget;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * Drawing helpers of the styled gadgets.
 */
public final class StyledGadgetUtil
{
	/**
	 * Returns the color halfway between the color and the background color (white when none) of
	 * style, used to draw disabled things.
	 */
	public static Color getDimmedColor(Style style)
	{
		Color c = style.color;
		Color b = (style.backgroundColor == null) ? Color.white : style.backgroundColor;

		return new Color((c.getRed() + b.getRed())/2, (c.getGreen() + b.getGreen())/2,
						 (c.getBlue() + b.getBlue())/2);
	}

	/**
	 * Draws at x, y the shape of icon (its non-transparent pixels) in color.
	 */
	public static void drawDimmedIcon(Graphics g, Image icon, int x, int y, Color color)
	{
		int width = icon.getWidth(null);
		int height = icon.getHeight(null);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

		Graphics2D g2 = image.createGraphics();
		g2.drawImage(icon, 0, 0, null);
		g2.setComposite(AlphaComposite.SrcIn);
		g2.setColor(color);
		g2.fillRect(0, 0, width, height);
		g2.dispose();

		g.drawImage(image, x, y, null);
	}
}
