package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;

import java.awt.Dimension;
import java.awt.Graphics;

/**
 * This gadget is used to display an "item" having optional labels. This kind
 * of gadget is useful to cope with tasks such as centering text while still
 * keeping a left or right label.
 */
public class LabeledItem extends GadgetContainer implements Styleable,
												TextLines {
	/**
	 * Sentinel offset: the label is placed against the item's side margin, or against the item
	 * itself if the label is wider, instead of at a fixed distance.
	 */
	public static final int FILL = Integer.MAX_VALUE;

	protected Style style;

	protected short marginTop;  
	protected short marginBottom;
	
	/**
	 * -1 means no start label. When >= 0, children[0] is the start label. Likewise a non-negative
	 * endLabelOffset means the last child is the end label, and the item sits between them.
	 */
	protected int startLabelOffset = -1;
	protected int endLabelOffset = -1;

	/**
	 * Create a LabeledItem with {@link Box#DEFAULT_STYLE default style}.
	 */
	public LabeledItem() {
		this(Box.DEFAULT_STYLE);
	}
	
	/**
	 * Create a LabeledItem.
	 */
	public LabeledItem(Style style) {
		setStyle(style);
	}

	/**
	 * Change the style of this labeled item.
	 */
	@Override
	public void setStyle(Style style) {  
		this.style = style;
		marginBottom = 0;
		marginTop = 0;  
	}

	/**
	 * Get the style currently associated with this labeled item.
	 */
	@Override
	public Style getStyle() {
		return style;
	}

	@Override
	public boolean hasDynamicVerticalMargins() {
		return true;
	}

	@Override
	public int getMarginTop() {
		return marginTop;
	}

	@Override
	public int getMarginBottom() {
		return marginBottom;
	}
	
	/**
	 * Set the start label (e.g., the key in a key/value pair). A negative
	 * <code>startLabelOffset</code> is replaced by 0.
	 */
	public void setStartLabel(Gadget startLabel, int startLabelOffset) {
		// Goes through the overridden removeChild(int), which resets startLabelOffset to -1. A
		// null startLabel therefore leaves no start label.
		if (this.startLabelOffset >= 0) {
			removeChild(0);
		}
		if (startLabel != null) {
			insertChild(0, startLabel);
			if (startLabelOffset < 0) {
				startLabelOffset = 0;
			}
			this.startLabelOffset = startLabelOffset;
		}
	}
	
	/**
	 * Get the start label (e.g., the key in a key/value pair).
	 */
	public Gadget getStartLabel() { 
		return (startLabelOffset < 0) ? null : children[0];
	}

	/**
	 * Get the offset of start label from {@link #getItem} origin.
	 */
	public int getStartLabelOffset() { 
		return startLabelOffset;
	}

	/**
	 * Set the item.
	 *
	 * @param item a gadget having a {@link Style style}.
	 */
	public void setItem(Gadget item) {
		Gadget oldItem = getItem();
		if (oldItem != null)  {
			removeChild(oldItem);
		}
		if (item != null) {
			// The item always goes right after the start label, if there is one.
			insertChild(startLabelOffset < 0 ? 0 : 1, item);
		}
	}

	/**
	 * Get the item. WARNING: the returned item has a {@link Style style}.
	 */
	public Gadget getItem() {
		if (startLabelOffset < 0) {
			if (endLabelOffset < 0) {
				return children.length > 0 ? children[0] : null;
			} else {
				// With an end label but no start label, a single child is the end label, so an
				// item exists only when there are two children.
				return children.length > 1 ? children[0] : null;
			}
		} else {
			if (endLabelOffset < 0) {
				return children.length > 1 ? children[1] : null;
			} else {
				return children.length > 2 ? children[1] : null;
			}
		}
	}

	/**
	 * Set the end label (e.g., the value in a key/value pair). A negative
	 * <code>endLabelOffset</code> is replaced by 0.
	 */
	public void setEndLabel(Gadget endLabel, int endLabelOffset) {
		if (this.endLabelOffset >= 0) {
			removeChild(children.length-1);
		}
		if (endLabel != null) {
			addChild(endLabel);
			if (endLabelOffset < 0) {
				endLabelOffset = 0;
			}
			this.endLabelOffset = endLabelOffset;
		}
	}

	/**
	 * Get the end label (e.g., the value in a key/value pair).
	 */
	public Gadget getEndLabel() { 
		return (endLabelOffset < 0) ? null : children[children.length-1];
	}

	/**
	 * Get the offset of end label from {@link #getItem} origin.
	 */
	public int getEndLabelOffset() { 
		return endLabelOffset;
	}
	
	@Override
	public void removeChild(int k) {
		// Keeps the offsets in step with the children when a label is removed by index.
		if (k == 0 && startLabelOffset >= 0) {
			startLabelOffset = -1;
		} else if (k == children.length-1 && endLabelOffset >= 0) {
			endLabelOffset = -1;
		}
		super.removeChild(k);
	}

	/**
	 * See {@link GadgetContainer#refresh GadgetContainer.refresh} for details
	 */
	@Override
	public void refresh() {  
		// Snapshot of everything a parent may depend on. The margins are included because
		// hasDynamicVerticalMargins() returns true.
		int oldWidth = width;
		int oldHeight = height;
		int oldFirstBaseLine = getFirstBaseLine();
		int oldLastBaseLine = getLastBaseLine();
		short oldMarginTop = marginTop;  
		short oldMarginBottom = marginBottom;  
		
		relayout(true);

		if (width == oldWidth &&
			height == oldHeight &&
			getFirstBaseLine() == oldFirstBaseLine &&
			getLastBaseLine() == oldLastBaseLine &&
			marginTop == oldMarginTop &&
			marginBottom == oldMarginBottom) {  
			//No relayout needed.
			repaint(0, 0, width, height, true);
		} else {
			//Entire relayout needed.
			if (parent != null) {
				parent.paintRelayout(this, oldWidth, oldHeight, 0,
					-1);
			}
		}
	}

	/**
	 * Layout this labeled item.
	 */
	@Override
	public void layout(int widthHint, int heightHint, boolean subpartsOnly) {
		Gadget startLabel = getStartLabel();
		Gadget item = getItem();
		Gadget endLabel = getEndLabel();

		//Layout all subparts.
		for (int k = 0; k < children.length; ++k) {
			Gadget child = children[k];
			if (subpartsOnly) {
				if (child == item) {
					Style style = ((Styled)child).getStyle();

					int wdm;
					if (widthHint > 0) {
						wdm = widthHint;
						// Negative margins select right or centered alignment and take up no
						// width. Example: widthHint 100, marginLeft 10, marginRight -1 gives 90.
						if (style.marginLeft > 0) {
							wdm -= style.marginLeft;
						}
						if (style.marginRight > 0) {
							wdm -= style.marginRight;
						}
						if (wdm <= 0) {
							wdm = 1;
						}
					} else {
						wdm = -1;
					}
					child.layout(wdm, -1, true);
				} else {
					child.layout(-1, -1, true);
				}
			}

			//Other things are computed below.
			child.y = 0; 
			child.x = 0; 
		}
		
		if (item == null) {
			// A placeholder with no content and both margins at -1, so it is centered and the
			// labels still have an anchor. It is never added as a child.
			item = new Box() {
					@Override
					protected void paintContent(Graphics g) {
					}
				};
			Style style = new Style();
			style.marginRight = -1;
			style.marginLeft = -1;
			((Box)item).setStyle(style);
			item.layout(-1, -1, false);
		}
		
		//Alignment requirements.
		Styled item2 = (Styled)item;
		Style style = item2.getStyle();
		width = item.width;
		if (style.marginLeft > 0)  width += style.marginLeft;
		if (style.marginRight > 0) width += style.marginRight;

		if (widthHint > 0 && width < widthHint) width = widthHint;
		if (width == 0) width = 1;

		// marginLeft >= 0 means left-aligned at marginLeft. Otherwise marginRight >= 0 means
		// right-aligned. Otherwise the item is centered: width 100 and item width 60 give x 20.
		if (style.marginLeft >= 0) {
			item.x = style.marginLeft;
		} else if (style.marginRight >= 0) {
			item.x = width -(item.width + style.marginRight);
		} else {
			item.x = (width - item.width) / 2;

			//WARNING: don't care about cases where item.width > width.
		}
		
		if (startLabel != null) {
			if (startLabelOffset == FILL) {  
				// Example: marginLeft 30, label width 20, item.x 30 gives label x 0. A label wider
				// than the margin ends exactly at item.x and may get a negative x.
				startLabel.x = item.x - Math.max(style.marginLeft,
					startLabel.width);
			} else {
				startLabel.x = item.x - (startLabel.width + startLabelOffset); 
			}

			//Baseline alignment requirement, if possible.
			if (item instanceof TextLines) {
				int fbl = ((TextLines)item).getFirstBaseLine();
				int start_fbl;
				if (startLabel instanceof TextLines) {
					start_fbl = ((TextLines)startLabel).getFirstBaseLine();
				} else {
					// A label without text lines is treated as having its baseline at its bottom.
					start_fbl = startLabel.height;
				}
				// Only the higher of the two is shifted down, so y values never go below 0.
				if (fbl >= 0 && start_fbl >= 0) {
					if (fbl > start_fbl) {
						startLabel.y = fbl - start_fbl;
					} else {
						item.y = start_fbl - fbl;
					}
				}
			}
		}

		if (endLabel != null) {
			if (endLabelOffset == FILL) {  
				endLabel.x = item.x + item.width +
							Math.max(style.marginRight, endLabel.width) -
							endLabel.width;
			} else {
				endLabel.x = (item.x + item.width) + endLabelOffset;
			}

			boolean baseLine = false;
			//Baseline alignment requirement, if possible.
			if (item instanceof TextLines) {
				int lbl_item = ((TextLines)item).getLastBaseLine();
				int fbl_end;
				if (endLabel instanceof TextLines) {
					fbl_end = ((TextLines)endLabel).getFirstBaseLine();
				} else {
					fbl_end = endLabel.height;
				}

				if (lbl_item >= 0 && fbl_end >= 0) {
					baseLine = true;
					// item.y may already have been shifted by the start label alignment. Shifting
					// the item again also moves the start label so that pair stays aligned.
					lbl_item += item.y;
					if (lbl_item > fbl_end) {
						endLabel.y = lbl_item - fbl_end;
					} else {
						item.y += fbl_end - lbl_item;
						if (startLabel != null) {
							startLabel.y += fbl_end - lbl_item;
						}
					}
				}
			}

			//No baseline, align bottoms.
			if (!baseLine) {
				// Bottom alignment, using the same shift-the-higher rule.
				int bottom = item.y + item.height;
				if (bottom > endLabel.height) {
					endLabel.y = bottom - endLabel.height;
				} else {
					item.y += endLabel.height - bottom;
					if (startLabel != null) {
						startLabel.y += endLabel.height - bottom;
					}
				}
			}
		}

		//Compute height.
		height = item.y + item.height;  

		if ((startLabel != null) &&
			(startLabel.y + startLabel.height) > height) { 
			height = startLabel.y + startLabel.height;
		}
		if ((endLabel != null) &&
			(endLabel.y + endLabel.height) > height) { 
			height = endLabel.y + endLabel.height;
		}
		if (height == 0) {
			height = 1;
		}

		int top = item2.getMarginTop();
		int bottom = item2.getMarginBottom();

		// Margins are stored as shorts; larger values saturate at Short.MAX_VALUE.
		marginTop = (top > Short.MAX_VALUE) ? Short.MAX_VALUE : (short)top;
		marginBottom = (bottom > Short.MAX_VALUE) ? Short.MAX_VALUE :
				(short)bottom;
	}

	/**
	 * Only the item is constrained: its width is the width available to
	 * this labeled item minus the horizontal margins of the item.
	 */
	@Override
	public void getSizeConstraints(Gadget child, Dimension size) {
		Gadget item = getItem();

		if (child == item && parent != null) {
			parent.getSizeConstraints(this, size);

			//size.height totally irrelevant in this context.
			size.height = -1;

			// Same margin subtraction as in layout, with a minimum width of 1.
			if (size.width > 0) {
				Style style = ((Styled)child).getStyle();
				if (style.marginLeft > 0) {
					size.width -= style.marginLeft;
				}
				if (style.marginRight > 0) {
					size.width -= style.marginRight;
				}
				if (size.width <= 0) {
					size.width = 1;
				}
			}
		} else {
			size.width = -1;
			size.height = -1;
		}
	}

	/**
	 * See
	 * {@link GadgetContainer#paintRelayout GadgetContainer.paintRelayout}
	 * for details.
	 */
	@Override
	public void paintRelayout(Gadget child, int oldWidth, int oldHeight,
		int damage, int deltaHeight) {

		if (!(child instanceof Styled)) {
			doPaintRelayout(child, oldWidth, oldHeight, damage, deltaHeight);
			return;
		}
		Styled child2 = (Styled)child;
		// Such a child's margins are copied into this item's margins, so the fast path below does
		// not apply.
		if (child2.hasDynamicVerticalMargins()) {
			doPaintRelayout(child, oldWidth, oldHeight, damage, deltaHeight);
			return;
		}

		//Bottom damage of a left-aligned item without end label: only the
		//height needs to be recomputed.
		if (damage == 2 && child == getItem()) { 
			Style style = child2.getStyle();
			Gadget endLabel = getEndLabel();

			if (style.marginLeft < 0 || endLabel != null) {
				doPaintRelayout(child, oldWidth, oldHeight, damage,
					deltaHeight);
				return;
			}

			Gadget startLabel = getStartLabel();

			int oldHeight2 = height;
			height = child.y + child.height;

			if (startLabel != null) { 
				if ((startLabel.y + startLabel.height) > height) {
					height = startLabel.y + startLabel.height;
				}
			}
			if (height == 0) {
				height = 1;
			}

			// The child's bottom before the change, so the height delta reported to the parent
			// covers the grown or shrunk area.
			int bottom = child.y + child.height - deltaHeight;
			if (parent != null) {
				parent.paintRelayout(this, width, oldHeight2, 2,
					(height - bottom));
			}
		} else {
			//Entire relayout needed.
			doPaintRelayout(child, oldWidth, oldHeight, damage, deltaHeight);
		}
	}

	//Entire relayout needed.
	protected void doPaintRelayout(Gadget child, int oldWidth, int oldHeight,
		int damage, int deltaHeight) {

		int oldWidth2 = width;
		int oldHeight2 = height;
		int oldFirstBaseLine = getFirstBaseLine();
		int oldLastBaseLine = getLastBaseLine();
		short oldMarginTop = marginTop;
		short oldMarginBottom = marginBottom;

		relayout(false);

		if (width == oldWidth2 &&
			height == oldHeight2 &&
			getFirstBaseLine() == oldFirstBaseLine &&
			getLastBaseLine() == oldLastBaseLine &&
			marginTop == oldMarginTop &&
			marginBottom == oldMarginBottom) {  
			// No relayout needed.
			repaint(0, 0, width, height, true);
		} else {
			// Entire relayout needed.
			if (parent != null) {
				parent.paintRelayout(this, oldWidth2, oldHeight2, 0,
					-1);
			}
		}
	}

	/**
	 * Get the first baseline of the item.
	 */
	public int getFirstBaseLine() {
		Gadget item = getItem();
		if (item != null && item instanceof TextLines) {
			int fbl = ((TextLines)item).getFirstBaseLine();
			return (fbl < 0) ? -1 : item.y + fbl;
		}
		return -1;
	}

	/**
	 * Get the last baseline of the item.
	 */
	public int getLastBaseLine() {
		Gadget item = getItem();
		if (item != null && item instanceof TextLines) {
			int lbl = ((TextLines)item).getLastBaseLine();
			return (lbl < 0) ? -1 : item.y + lbl;
		}
		return -1;
	}
}
