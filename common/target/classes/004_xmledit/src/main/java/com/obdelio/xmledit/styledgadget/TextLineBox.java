package com.obdelio.xmledit.styledgadget;

/**
 * Superclass for single-line boxes displaying text (e.g., Label, Button, etc).
 */
public abstract class TextLineBox extends Box implements TextLines {
	/**
	 * Used by subclasses of TextLineBox.
	 * See {@link Gadget#Gadget Gadget.Gadget} for details.
	 */
	protected TextLineBox() {
	}

	/**
	 * Used by subclasses of TextLineBox.
	 * See {@link Styled#Styled Styled.Styled} for details.
	 */
	protected TextLineBox(Style style) {
		super(style);
	}

	/**
	 * See {@link GadgetContainer#refresh GadgetContainer.refresh} for details
	 */
	@Override
	public void refresh() {
		int oldWidth = width;
		int oldHeight = height;
		// Baselines are compared as well as size, so a baseline move alone makes the parent
		// relayout and re-align its labels.
		int oldFirstBaseLine = getFirstBaseLine();
		int oldLastBaseLine = getLastBaseLine();

		relayout(true);

		if (width == oldWidth &&
			height == oldHeight &&
			getFirstBaseLine() == oldFirstBaseLine &&
			getLastBaseLine() == oldLastBaseLine) {  
			//No relayout needed.
			repaint(0, 0, width, height, true);
		} else {
			//Entire relayout needed.
			if (parent != null) {
				parent.paintRelayout(this, oldWidth, oldHeight, 0, -1);
			}
		}
	}
}
