package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;

import java.awt.Dimension;
import java.awt.Graphics;

/**
 * A Styled gadget container with a "start label" and/or an "end label".
 *
 * <p>A labeled item may contain from 0 to 3 gadgets:
 * <ul>
 *   <li>"start label" (see {@link #setStartLabel(Gadget, int)}): 
 *   displayed to the left of the item.</li>
 *   <li>"item": a Styled gadget.</li>
 *   <li>"end label" (see {@link #setEndLabel(Gadget, int)}):
 *   displayed to the right of the item.</li>
 * </ul>
 */
public class LabeledItem extends GadgetContainer implements Styled
{
    protected Style style;

    /**
     * Offset at which the start label is displayed
     * or -1 if no start label.
     * The offset is clamped to [0, 32767].
     */
    protected short startLabelOffset = -1;

    /**
     * Offset at which the end label is displayed
     * or -1 if no end label.
     */
    protected short endLabelOffset = -1;

    /**
     * Creates a labeled item with
     * {@link Box#DEFAULT_STYLE default style}.
     */
    public LabeledItem()
    {
	this(Box.DEFAULT_STYLE);
    }

    /**
     * Creates a labeled item with 'style'.
     */
    public LabeledItem(Style style)
    {
	this.style = style;
    }

    /**
     * Changes the style associated with this gadget.
     * @param style a style.
     */
    public void setStyle(Style style)
    {
	this.style = style;
    }

    /**
     * Returns the style previously associated with this gadget.
     * @see #setStyle(Style)
     */
    public Style getStyle()
    {
	return style;
    }

    /**
     * Sets the "start label" of this labeled item.
     * @param offset offset at which the start label is displayed.
     */
    public void setStartLabel(Gadget gadget, int offset)
    {
	// The start label is always children[0]. removeChild(int) resets startLabelOffset to -1. A
	// null gadget just removes the current label.
	if (startLabelOffset >= 0) {
	    removeChild(0);
	}

	if (gadget != null) {
	    insertChild(0, gadget);
	    // Clamped to fit the short field and keep -1 meaning "no label": -5 becomes 0, 40000
	    // becomes 32767.
	    if (offset < 0)
		offset = 0;
	    else if (offset > 32767)
		offset = 32767;
	    startLabelOffset = (short)offset;
	}
    }

    /**
     * Returns the "start label" or null.
     */
    public Gadget getStartLabel()
    {
	return (startLabelOffset < 0) ? null : children[0];
    }

    /**
     * Returns the offset at which the "start label" is displayed or -1.
     */
    public int getStartLabelOffset()
    {
	return startLabelOffset;
    }

    /**
     * Sets the item of this labeled item.
     */
    public void setItem(Gadget gadget)
    {
	Gadget prevItem = getItem();
	if (prevItem != null) {
	    removeChild(prevItem);
	}
	if (gadget != null) {
	    // Children are always ordered { [start label], [item], [end label] }. Only the offsets
	    // tell which labels exist.
	    insertChild((startLabelOffset < 0) ? 0 : 1, gadget);
	}
    } 

    /**
     * Returns the item of this labeled item.
     */
    public Gadget getItem()
    {
	// If there are no more children than labels, there is no item.
	if (startLabelOffset < 0) {
	    if (endLabelOffset < 0) {
		// children == { [item] }
		return (children.length > 0) ? children[0] : null;
	    } else {
		// children == { [item], [end label] }
		return (children.length > 1) ? children[0] : null;
	    }
	} else { 
	    if (endLabelOffset < 0) {
		// children == { [start label], [item] }
		return (children.length > 1) ? children[1] : null;
	    } else {
		// children == { [start label], [item], [end label] }
		return (children.length > 2) ? children[1] : null;
	    }
	}
    }

    /**
     * Sets the "end label" of this labeled item.
     * @param offset offset at which the end label is displayed.
     */
    public void setEndLabel(Gadget gadget, int offset)
    {
	if (endLabelOffset >= 0) {
	    // The end label is always the last child.
	    removeChild(children.length - 1);
	}

	if (gadget != null) {
	    addChild(gadget);
	    if (offset < 0)
		offset = 0;
	    else if (offset > 32767)
		offset = 32767;
	    endLabelOffset = (short)offset;
	}
    }

    /**
     * Returns the "end label" or null.
     */
    public Gadget getEndLabel()
    {
	return (endLabelOffset < 0) ? null : children[children.length - 1];
    }

    /**
     * Returns the offset at which the "end label" is displayed or -1.
     */
    public int getEndLabelOffset()
    {
	return endLabelOffset;
    }

    public void removeChild(int index)
    {
	// Keeps the offsets in step when a label is removed by index. Index 0 is checked as a start
	// label first, so a lone end label is only found through the last-index test.
	if (index == 0 && startLabelOffset >= 0) {
	    startLabelOffset = -1;
	} else if (index == children.length - 1 && endLabelOffset >= 0) {
	    endLabelOffset = -1;
	}
	super.removeChild(index);
    }

    /**
     * Overriden to properly lay out "children".
     */
    public void layout(int constrainedWidth, int constrainedHeight,
	    boolean recursive)
    {
	Gadget startLabel = getStartLabel();
	Gadget item = getItem();
	Gadget endLabel = getEndLabel();

	// Children are laid out only when recursive, but every child's position is reset to (0,0)
	// before alignment.
	for (int i = 0; i < children.length; ++i) {
	    Gadget child = children[i];
	    if (recursive) {
		if (child == item) {
		    Style childStyle = ((Styled)child).getStyle();
		    int constrainedChildWidth;
		    // The item gets the width constraint minus its positive margins, at least 1: 200 with
		    // margins 10 and 20 gives 170. Negative margins subtract nothing.
		    if (constrainedWidth > 0) {
			constrainedChildWidth = constrainedWidth;
			if (childStyle.marginLeft > 0)
			    constrainedChildWidth -= childStyle.marginLeft;
			if (childStyle.marginRight > 0)
			    constrainedChildWidth -= childStyle.marginRight;
			if (constrainedChildWidth <= 0)
			    constrainedChildWidth = 1;
		    } else {
			// constrainedWidth is unspecified.
			constrainedChildWidth = -1;
		    }
		    child.layout(constrainedChildWidth, -1, true);
		} else {
		    child.layout(-1, -1, true);
		}
	    }
	    child.y = 0;
	    child.x = 0;
	}

	// With no item, a 1x1 centred placeholder still gives the labels an anchor.
	if (item == null) {
	    // Stand-in 1x1 item, center-aligned.
	    item = new Box() {
		protected void layoutContent(
			int constrainedWidth, 
			int constrainedHeight,
			boolean recursive)
		{
		    height = 1;
		    width = 1;
		}
		
		protected void paintContent(Graphics g)
		{ }
	    };
	    Style style = new Style();
	    style.marginRight = -1;
	    style.marginLeft = -1;
	    ((Box)item).setStyle(style);
	    item.layout(-1, -1, false);
	}

	Style itemStyle = ((Styled)item).getStyle();

	// Width is the item plus its positive margins, widened to a positive constraint, and at least
	// 1. A negative margin means the item is not pinned to that side. With both margins negative
	// it is centred: width 100 and item 40 give x 30.
	width = item.width;
	if (itemStyle.marginLeft > 0) {
	    width += itemStyle.marginLeft;
	}
	if (itemStyle.marginRight > 0) {
	    width += itemStyle.marginRight;
	}
	if (constrainedWidth > 0 && width < constrainedWidth) {
	    width = constrainedWidth;
	}
	if (width == 0) {
	    width = 1;
	}

	// Align this's "item" horizontally.
	if (itemStyle.marginLeft >= 0) {
	    // item is left-aligned.
	    item.x = itemStyle.marginLeft;
	} else if (itemStyle.marginRight >= 0) {
	    // item is right-aligned.
	    item.x = width - (item.width + itemStyle.marginRight);
	} else {
	    // item is center-aligned. 
	    item.x = (width - item.width) / 2;
	}

	if (startLabel != null) {
	    // The label ends startLabelOffset pixels before the item. x may be negative: item.x 10,
	    // label width 30 and offset 5 give -25. Labels never add to this container's width.
	    startLabel.x = item.x - (startLabel.width + startLabelOffset);

	    // Align startLabel vs item vertically.
	    if (item instanceof TextLines
		    && startLabel instanceof TextLines) {

		int itemBaseLine = 
		    ((TextLines)item).getFirstBaseLine();
		int startLabelBaseLine =
		    ((TextLines)startLabel).getFirstBaseLine();

		// A negative baseline means none. The gadget with the higher baseline is moved down: item
		// baseline 12 and label baseline 15 give item.y 3.
		if (itemBaseLine >= 0 && startLabelBaseLine >= 0) {
		    // Align baseline vs baseline.
		    if (itemBaseLine > startLabelBaseLine) {
			startLabel.y = itemBaseLine - startLabelBaseLine;
			// item.y stays 0.
		    } else {
			item.y = startLabelBaseLine - itemBaseLine;
			// startLabel.y stays 0. 
		    }
		}
	    }
	}
	if (endLabel != null) {
	    endLabel.x = item.x + item.width + endLabelOffset;

	    boolean noBaseLine;

	    // Align endLabel vs item vertically.
	    if (item instanceof TextLines
		    && endLabel instanceof TextLines) {

		// This includes any shift of item.y made for the start label, so the end label matches the
		// item's last line as placed.
		int itemLastBaseLine = 
		    item.y + ((TextLines)item).getLastBaseLine();
		int endLabelBaseLine =
		    ((TextLines)endLabel).getFirstBaseLine();

		if (itemLastBaseLine >= 0 && endLabelBaseLine >= 0) {
		    // Align baseline vs baseline.
		    if (itemLastBaseLine > endLabelBaseLine) {
			endLabel.y = itemLastBaseLine - endLabelBaseLine;
		    } else {
			// When the item moves down, the start label moves by the same amount to keep the
			// alignment made above.
			item.y += endLabelBaseLine - itemLastBaseLine;
			if (startLabel != null) {
			    startLabel.y += endLabelBaseLine - itemLastBaseLine;
			}
		    }
		    noBaseLine = false;
		} else {
		    noBaseLine = true;
		}
	    } else {
		noBaseLine = true;
	    }

	    // Without usable baselines, the bottoms are aligned instead.
	    if (noBaseLine) {
		// Align bottom vs bottom.
		int itemBottom = item.y + item.height;
		if (itemBottom > endLabel.height) {
		    endLabel.y = itemBottom - endLabel.height;
		} else {
		    item.y += endLabel.height - itemBottom;
		    if (startLabel != null) {
			startLabel.y += endLabel.height - itemBottom;
		    }
		}
	    }
	}

	// Height reaches the lowest bottom of the three gadgets, and is at least 1.
	height = item.y + item.height;
	if (startLabel != null && startLabel.y + startLabel.height > height) {
	    height = startLabel.y + startLabel.height;
	}
	if (endLabel != null && endLabel.y + endLabel.height > height) {
	    height = endLabel.y + endLabel.height;
	}
	if (height == 0) {
	    height = 1;
	}
    }

    /**
     * Overriden so that the size constraints of this's "item" 
     * are those of this container, minus the horizontal margins
     * of "item". Labels are unconstrained.
     */
    public void getSizeConstraints(Gadget child, Dimension constraints)
    {
	if (child == getItem()) {
	    // This relies on a non-null parent. The item's width is the parent's constraint for this
	    // container minus the item's positive margins, at least 1.
	    parent.getSizeConstraints(this, constraints);
	    constraints.height = -1;

	    if (constraints.width > 0) {
		Style childStyle = ((Styled)child).getStyle();
		if (childStyle.marginLeft > 0)
		    constraints.width -= childStyle.marginLeft;
		if (childStyle.marginRight > 0)
		    constraints.width -= childStyle.marginRight;
		if (constraints.width <= 0)
		    constraints.width = 1;
	    }
	} else {
	    constraints.width = -1;
	    constraints.height = -1;
	}
    }

    /**
     * Overriden to handle bottom damage of a left-aligned "item"
     * without an end label by only recomputing the height of this
     * container.
     */
    public void paintRelayout(
	    Gadget child, 
	    int prevWidth, int prevHeight,
	    int damagedSide, int damagedLength)
    {
	// For bottom damage only the height is recomputed. A left-aligned item's x does not depend on
	// its height, and without an end label no sibling's y does either.
	if (damagedSide == 2
		&& child == getItem()
		&& ((Styled)child).getStyle().marginLeft >= 0
		&& getEndLabel() == null) {

	    Gadget startLabel = getStartLabel();

	    int oldHeight = height;
	    height = child.y + child.height;
	    if (startLabel != null && startLabel.y + startLabel.height > height) {
		height = startLabel.y + startLabel.height;
	    }
	    if (height == 0) {
		height = 1;
	    }

	    // fromY is where the damage starts in this container. Child y 4, height 50 and
	    // damagedLength 10 give 44; with a new height of 54, the parent is told of 10 damaged
	    // pixels at the bottom.
	    int fromY = child.y + child.height - damagedLength;
	    if (parent != null) {
		parent.paintRelayout(
			this, width, oldHeight, 
			2, height - fromY);
	    }
	} else {
	    super.paintRelayout(
		    child, 
		    prevWidth, prevHeight, 
		    damagedSide, damagedLength);
	} 
    }
}
