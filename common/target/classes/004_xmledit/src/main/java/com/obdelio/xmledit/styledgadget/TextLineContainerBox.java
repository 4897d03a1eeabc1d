package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.Gadget;

/**
 * Base class for containers (e.g., LineContainerBox, ParagraphBox, etc.)
 * storing single (text, padding, etc.) boxes in a top to bottom column.
 */
public abstract class TextLineContainerBox extends ContainerBox implements
												TextLines {
	/**
	 * -1 means no baseline. Layout keeps that value unshifted.
	 */
	protected int firstBaseLine = -1;
	protected int lastBaseLine = -1;

	/**
	 * Used by subclasses of TextLineContainerBox.
	 * See {@link Gadget#Gadget Gadget.Gadget} for details.
	 */
	protected TextLineContainerBox() {
	}

	/**
	 * Used by subclasses of TextLineContainerBox.
	 * See {@link Styled#Styled Styled.Styled} for details.
	 */
	protected TextLineContainerBox(Style style) {
		super(style);
	}

	/**
	 * Get the first base line.
	 */
	@Override
	public int getFirstBaseLine() {
		return firstBaseLine;
	}

	/**
	 * Get the last base line.
	 */
	@Override
	public int getLastBaseLine() {
		return lastBaseLine;
	}

	/**
	 * See {@link GadgetContainer#refresh GadgetContainer.refresh} for details
	 */
	@Override
	public void refresh() {
		int oldWidth = width;
		int oldHeight = height;
		// Baselines are part of the comparison so that aligning parents relayout when only a
		// baseline moves.
		int oldFirstBaseLine = firstBaseLine;  
		int oldLastBaseLine = lastBaseLine;  

		relayout(true);

		if (width == oldWidth &&
			height == oldHeight &&
			firstBaseLine == oldFirstBaseLine &&
			lastBaseLine == oldLastBaseLine) {  
			// No relayout needed.
			repaint(0, 0, width, height, true);
		} else {
			// Entire relayout needed.
			if (parent != null) {
				parent.paintRelayout(this, oldWidth, oldHeight, 0, -1);
			}
		}
	}

	/**
	 * Layout all boxes.
	 */
	@Override
	public void layout(int widthHint, int heightHint, boolean contentOnly) {
		super.layout(widthHint, heightHint, contentOnly);

		// Shifts the baseline down by the top border and padding. Example: baseline 12, border 1,
		// padding 2 gives 15.
		if (firstBaseLine >= 0) {
			firstBaseLine += style.borderWidth + style.paddingTop;
		}
		if (lastBaseLine >= 0) {
			lastBaseLine += style.borderWidth + style.paddingTop;
		}
	}

	/**
	 * Reaction to the height change of a child box.
	 */
	@Override
	public void paintRelayout(Gadget child, int oldWidth, int oldHeight,
		int damage, int deltaHeight) {
	 
		int oldWidth2 = width;
		int oldHeight2 = height;
		int oldFirstBaseLine = firstBaseLine;
		int oldLastBaseLine = lastBaseLine;

		relayout(false);

		if (width == oldWidth2 &&
			height == oldHeight2 &&
			firstBaseLine == oldFirstBaseLine &&
			lastBaseLine == oldLastBaseLine) {  
			// No relayout needed.
			repaint(0, 0, width, height, true);
		} else {
			// Entire relayout needed.
			if (parent != null) {
				parent.paintRelayout(this, oldWidth2, oldHeight2, 0, -1);
			}
		}
	}
}
