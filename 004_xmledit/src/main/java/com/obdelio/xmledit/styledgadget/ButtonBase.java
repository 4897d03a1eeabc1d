package com.obdelio.xmledit.styledgadget;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.SystemColor;

/**
 * A box drawn as a push button showing a text, an icon or both. Subclasses handle the mouse.
 */
public abstract class ButtonBase extends Box implements TextLines
{
	/**
	 * Width of the 3D frame plus the space between the frame and the text or icon.
	 */
	private static final int FRAME = 3;

	private String text;
	private Image icon;
	private int iconGap = 4;
	private int iconPosition = 0; // 0 left, 1 right, 2 top, 3 bottom of the text
	private String toolTip;
	private boolean pressed;
	private int baseLine = -1; // relative to the content area

	protected ButtonBase(Style style)
	{
		super(style);
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public void setIcon(Image icon)
	{
		this.icon = icon;
	}

	public void setIconGap(int gap)
	{
		iconGap = gap;
	}

	/**
	 * Places the icon on the left (0), right (1), top (2) or bottom (3) of the text.
	 */
	public void setIconPosition(int position)
	{
		iconPosition = position;
	}

	public void setToolTip(String toolTip)
	{
		this.toolTip = toolTip;
	}

	public String getToolTip()
	{
		return toolTip;
	}

	/**
	 * A pressed button is drawn sunken. The caller repaints it.
	 */
	public void setPressed(boolean pressed)
	{
		this.pressed = pressed;
	}

	/**
	 * A disabled button is drawn dimmed. Returns true; subclasses may override.
	 */
	public boolean isEnabled()
	{
		return true;
	}

	protected void layoutContent(int constrainedWidth, int constrainedHeight,
								 boolean recursive)
	{
		FontMetrics fm = getFontMetrics(style.font);
		int textWidth = (text == null) ? 0 : fm.stringWidth(text);
		int textHeight = (text == null) ? 0 : fm.getHeight();
		int iconWidth = (icon == null) ? 0 : icon.getWidth(null);
		int iconHeight = (icon == null) ? 0 : icon.getHeight(null);
		int gap = (text != null && icon != null) ? iconGap : 0;

		if (iconPosition >= 2) {
			width = Math.max(textWidth, iconWidth);
			height = textHeight + gap + iconHeight;
		} else {
			width = textWidth + gap + iconWidth;
			height = Math.max(textHeight, iconHeight);
		}
		width += 2*FRAME;
		height += 2*FRAME;

		if (text == null) {
			baseLine = -1;
		} else if (iconPosition == 2) {
			baseLine = FRAME + iconHeight + gap + fm.getAscent();
		} else if (iconPosition == 3) {
			baseLine = FRAME + fm.getAscent();
		} else {
			baseLine = FRAME + (height - 2*FRAME - textHeight)/2 + fm.getAscent();
		}
	}

	protected void paintContent(Graphics g)
	{
		int w = width - 2*style.borderWidth - style.paddingLeft - style.paddingRight;
		int h = height - 2*style.borderWidth - style.paddingTop - style.paddingBottom;
		int shift = pressed ? 1 : 0;

		g.setColor(SystemColor.control);
		g.fill3DRect(0, 0, w, h, !pressed);

		FontMetrics fm = getFontMetrics(style.font);
		int textWidth = (text == null) ? 0 : fm.stringWidth(text);
		int iconWidth = (icon == null) ? 0 : icon.getWidth(null);
		int iconHeight = (icon == null) ? 0 : icon.getHeight(null);
		int gap = (text != null && icon != null) ? iconGap : 0;
		int textX, iconX, iconY;

		switch (iconPosition) {
		case 1:
			textX = (w - textWidth - gap - iconWidth)/2;
			iconX = textX + textWidth + gap;
			iconY = (h - iconHeight)/2;
			break;
		case 2:
		case 3:
			textX = (w - textWidth)/2;
			iconX = (w - iconWidth)/2;
			iconY = (iconPosition == 2) ? FRAME : (h - FRAME - iconHeight);
			break;
		default:
			iconX = (w - textWidth - gap - iconWidth)/2;
			textX = iconX + iconWidth + gap;
			iconY = (h - iconHeight)/2;
			break;
		}

		if (icon != null) {
			if (isEnabled()) {
				g.drawImage(icon, iconX + shift, iconY + shift, null);
			} else {
				StyledGadgetUtil.drawDimmedIcon(g, icon, iconX, iconY,
												StyledGadgetUtil.getDimmedColor(style));
			}
		}

		if (text != null) {
			Color color = isEnabled() ? style.color : StyledGadgetUtil.getDimmedColor(style);
			g.setColor(color);
			g.setFont(style.font);
			g.drawString(text, textX + shift, baseLine + shift);
		}
	}

	public int getFirstBaseLine()
	{
		return (baseLine < 0) ? -1 : baseLine + style.borderWidth + style.paddingTop;
	}

	public int getLastBaseLine()
	{
		return getFirstBaseLine();
	}
}
