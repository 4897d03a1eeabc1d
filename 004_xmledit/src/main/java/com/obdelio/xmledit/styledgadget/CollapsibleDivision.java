package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.CollapsibleGadget;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;

import java.awt.Graphics;
import java.util.Arrays;

/**
 * A {@link Division} which can hide its children. When collapsed, only its first
 * <code>head</code> and its last <code>foot</code> children, and the children holding a
 * {@link ToggleCollapsed}, are laid out and shown; the collapsed content, if any, takes the place
 * of the others, which are given an empty size.
 */
public class CollapsibleDivision extends Division implements CollapsibleGadget
{
	private boolean collapsed = false;
	private int head = 0;
	private int foot = 0;
	private Gadget collapsedContent = null;
	private boolean contentShown = false;

	public CollapsibleDivision(Style style)
	{
		super(style);
	}

	public boolean isCollapsible()
	{
		return true;
	}

	public boolean isCollapsed()
	{
		return collapsed;
	}

	/**
	 * The caller refreshes this gadget.
	 */
	public void setCollapsed(boolean collapsed)
	{
		this.collapsed = collapsed;
	}

	/**
	 * Sets the number of children at the beginning and at the end which stay shown when this
	 * division is collapsed.
	 */
	public void setNotCollapsible(int head, int foot)
	{
		this.head = head;
		this.foot = foot;
	}

	/**
	 * Sets the gadget shown, when collapsed, in the place of the hidden children.
	 */
	public void setCollapsedContent(Gadget content)
	{
		collapsedContent = content;
	}

	protected void layoutContent(int availableWidth, int availableHeight,
								 boolean recursive)
	{
		if (!collapsed) {
			super.layoutContent(availableWidth, availableHeight, recursive);
			return;
		}

		// Children holding a toggle stay shown, so that the division can be expanded again; they
		// are not counted in head and foot.
		Gadget[] all = children;
		boolean[] toggle = new boolean[all.length];
		int count = 0;
		for (int i = 0; i < all.length; ++i) {
			toggle[i] = holdsToggle(all[i]);
			if (!toggle[i]) {
				++count;
			}
		}

		Gadget[] shown = new Gadget[all.length + 1];
		boolean[] hidden = new boolean[all.length];
		int n = 0;
		Gadget content = collapsedContent;
		for (int i = 0, k = 0; i < all.length; ++i) {
			hidden[i] = !toggle[i] && k >= head && k < count - foot;
			if (!toggle[i]) {
				++k;
			}
			if (!hidden[i]) {
				shown[n++] = all[i];
			} else if (content != null) {
				content.parent = this;
				shown[n++] = content;
				content = null;
				contentShown = true;
			}
		}

		// The layout of Division sees the gadgets shown only.
		children = Arrays.copyOf(shown, n);
		try {
			super.layoutContent(availableWidth, availableHeight, recursive);
		} finally {
			children = all;
		}

		for (int i = 0; i < all.length; ++i) {
			if (hidden[i]) {
				Gadget g = all[i];
				g.x = g.y = g.width = g.height = 0;
			}
		}
	}

	private static boolean holdsToggle(Gadget gadget)
	{
		if (gadget instanceof GadgetContainer) {
			Gadget[] children = ((GadgetContainer) gadget).getChildren();
			for (int i = 0; i < children.length; ++i) {
				if (children[i] instanceof ToggleCollapsed) {
					return true;
				}
			}
		}
		return gadget instanceof ToggleCollapsed;
	}

	/**
	 * The collapsed content is not a child: it is moved by the decoration and painted here.
	 */
	public void layout(int width, int height, boolean recursive)
	{
		contentShown = false;
		super.layout(width, height, recursive);
		if (contentShown) {
			collapsedContent.x += style.borderWidth + style.paddingLeft;
			collapsedContent.y += style.borderWidth + style.paddingTop;
		}
	}

	protected void paintContent(Graphics g)
	{
		super.paintContent(g);
		Gadget c = collapsedContent;
		if (contentShown) {
			Graphics tmp = g.create(c.x, c.y, c.width, c.height);
			c.paint(tmp);
			tmp.dispose();
		}
	}
}
