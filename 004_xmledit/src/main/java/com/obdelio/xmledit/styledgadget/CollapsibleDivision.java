package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.CollapsibleGadget;
import com.obdelio.xmledit.gadget.Gadget;

/**
 * A {@link Division} which can hide its children. When collapsed, only its first
 * <code>head</code> and its last <code>foot</code> children are laid out and shown; the others
 * are given an empty size.
 */
public class CollapsibleDivision extends Division implements CollapsibleGadget
{
	private boolean collapsed = false;
	private int head = 0;
	private int foot = 0;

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

	protected void layoutContent(int availableWidth, int availableHeight,
								 boolean recursive)
	{
		if (!collapsed) {
			super.layoutContent(availableWidth, availableHeight, recursive);
			return;
		}

		Gadget[] all = children;
		int first = Math.min(head, all.length);
		int end = Math.max(first, all.length - foot);
		Gadget[] shown = new Gadget[first + all.length - end];
		System.arraycopy(all, 0, shown, 0, first);
		System.arraycopy(all, end, shown, first, all.length - end);

		// The layout of Division sees the children shown only.
		children = shown;
		try {
			super.layoutContent(availableWidth, availableHeight, recursive);
		} finally {
			children = all;
		}

		for (int i = first; i < end; ++i) {
			Gadget hidden = all[i];
			hidden.x = hidden.y = hidden.width = hidden.height = 0;
		}
	}
}
