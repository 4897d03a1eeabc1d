package com.obdelio.xmledit.gadget;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;

/**
 * Root of a tree of gadgets hosted by a Container. It has at most one
 * child.
 */
public class
RootGadget extends GadgetContainer
{
    /**
     * Container hosting this RootGadget.
     */
    protected Container panel;
    protected EventDispatcher eventDispatcher;

    /**
     * A value of -1 means unconstrained. These are the last values passed to layout, insets
     * included; refresh and relayout reuse them.
     */
    protected int constrainedWidth = -1;
    protected int constrainedHeight = -1;

    /**
     * Scratch rectangles. getVisibleRectangle returns the shared intersection object, which the
     * next call or repaint overwrites.
     */
    private Rectangle rect = new Rectangle();
    private Rectangle otherRect = new Rectangle();
    private Rectangle intersection = new Rectangle();
    
    /**
     * panel must also implement GadgetHost. Several methods cast it, and would throw
     * ClassCastException otherwise.
     */
    public
    RootGadget(Container panel)
    {
        this.panel = panel;
        eventDispatcher = createEventDispatcher();
    }

    /**
     * Called by the constructor, before the fields of a subclass are set.
     */
    protected EventDispatcher
    createEventDispatcher()
    {
        return new EventDispatcher(this);
    }

    /**
     * Gets the panel
     */
    public Container
    getPanel()
    {
        return panel;
    }

    /**
     * Gets the event dispatcher
     */
    public EventDispatcher
    getEventDispatcher()
    {
        return eventDispatcher;
    }

    public void
    gadgetToPanel(Point point)
    {
        // Gadget coordinates are panel coordinates shifted by the panel's top-left insets.
        Insets insets = panel.getInsets();
        point.x += insets.left;
        point.y += insets.top;
    }
        
    public void
    panelToGadget(Point point)
    {
        Insets insets = panel.getInsets();
        point.x -= insets.left;
        point.y -= insets.top;
    }

    public Rectangle
    getVisibleRectangle()
    {
        ((GadgetHost) panel).getVisibleRectangle(rect);

        // Translate rect to gadget coordinate system.
        Insets insets = panel.getInsets();
        rect.x -= insets.left;
        rect.y -= insets.top;

        otherRect.x = 0;
        otherRect.y = 0;
        // Clips the visible area to the root's own size.
        otherRect.width = width;
        otherRect.height = height;

        intersection(rect, otherRect, intersection);
        return intersection;
    }

    public void
    makeRectangleVisible(int x, int y, int width, int height)
    {
        Insets insets = panel.getInsets();
        ((GadgetHost) panel).makeRectangleVisible(x + insets.left,
                                                  y + insets.top,
                                                  width, height);
    }

    public void
    makeRectangleVisible(Rectangle r)
    {
        makeRectangleVisible(r.x, r.y, r.width, r.height);
    }

    /**
     * The index is ignored. There is at most one child, always at index 0.
     */
    public void
    insertChild(int index, Gadget gadget)
    {
        // The new child replaces the current one, if any.
        if (children.length > 0) {
            removeChild(0);
        }
        super.insertChild(0, gadget);
    }

    /**
     * Lays out the child gadget again and repaints the area it occupied
     * before and after.
     */
    public void
    refresh()
    {
        int oldWidth = width;
        int oldHeight = height;

        layout(constrainedWidth, constrainedHeight, true);

        // Repaints the union of the old and new sizes so an area vacated by shrinking is cleared.
        // For example, 300x200 changing to 250x220 repaints 300x220.
        int w = width > oldWidth ? width : oldWidth;
        int h = height > oldHeight ? height : oldHeight;
        repaint(0, 0, w, h);
    }

    /**
     * Lays out again using the last size constraints.
     * <i>recursive</i> tells whether the child must be laid out too.
     */
    public void 
    relayout(boolean recursive)
    {
        layout(constrainedWidth, constrainedHeight, recursive);
    }

    public void 
    getSizeConstraints(Gadget child, Dimension constraints)
    {
        Insets insets = panel.getInsets();

        // For example, a width of 400 with 10-pixel left and right insets leaves 380 for the
        // child.
        if (constrainedWidth > 0) {
            // Subtract insets.
            constraints.width = constrainedWidth - 
                (insets.left + insets.right);
        } else {
            constraints.width = -1; // No knowable constraint.
        }

        if (constrainedHeight > 0) {
            // Subtract insets.
            constraints.height = constrainedHeight - 
                (insets.top + insets.bottom);
       } else {
            constraints.height = -1; // No knowable constraint.
        }
    }

    /**
     * Lays out the (single) child and takes its size.
     *
     * @param constrainedWidth: if greater than zero, the width available,
     * insets of the panel included
     * @param constrainedHeight: if greater than zero, the height available,
     * insets of the panel included
     * @param recursive: true if the child must be laid out too
     */
    public void 
    layout(int constrainedWidth, int constrainedHeight, boolean recursive)
    {
        int oldWidth = width;
        int oldHeight = height;

        // Stored before the insets are subtracted, so relayout passes the same values through this
        // method again.
        this.constrainedWidth = constrainedWidth;
        this.constrainedHeight = constrainedHeight;

        if (children.length == 0) {
            // An empty root takes a 1x1 size rather than 0x0.
            width = 1;
            height = 1;
        } else {
            Gadget child = children[0];

            // When not recursive, the child's current size is taken as it stands.
            if (recursive) {
                Insets insets = panel.getInsets();

                if (constrainedWidth > 0) {
                    // Subtract insets.
                    constrainedWidth -= (insets.left + insets.right);
                }

                if (constrainedHeight > 0) {
                    // Subtract insets.
                    constrainedHeight -= (insets.top + insets.bottom);
                }

                child.layout(constrainedWidth, constrainedHeight, true);
            }

            width = child.width;
            height = child.height;

            child.y = 0;
            child.x = 0;
        }

        // Revalidates only on a size change, since the panel's preferred size is derived from this
        // size.
        if (width != oldWidth || height != oldHeight) {
            ((GadgetHost) panel).revalidate();
        }
    }

    /**
     * Takes the new size of the child and repaints the damaged area.
     */
    public void
    paintRelayout(Gadget child,
                  int previousWidth, int previousHeight,
                  int damagedSide, int damagedLength)
    {
        int oldWidth = width;
        int oldHeight = height;

        width = child.width;
        height = child.height;
        
        ((GadgetHost) panel).revalidate();

        // Takes the larger of the old and new sizes, so any area given up by a shrink is also
        // repainted.
        int w = width > oldWidth ? width : oldWidth;
        int h = height > oldHeight ? height : oldHeight;

        switch (damagedSide) {
        // damagedSide 2 means the bottom strip. For example, with height 100, damagedLength 20 and
        // old height 120: repaint(0, 80, w, 40).
        case 2:
            // Repaint the bottom strip.
            repaint(0, height - damagedLength, 
                    w, damagedLength + (h - height));
            break;
        case 4:
            // Repaint the right strip.
            repaint(width - damagedLength, 0,
                    damagedLength + (w - width), h);
            break;
        default:
            repaint(0, 0, w, h);
            break;
        }
    }

    /**
     * Same as repaint(x, y, width, height, true): the layout may have changed.
     */
    public void
    repaint(int x, int y, int width, int height)
    {
        repaint(x, y, width, height, true);
    }

    /**
     * newLayout is for subclasses that cache layout-dependent bounds (DocumentView).
     */
    public void
    repaint(int x, int y, int width, int height, boolean newLayout)
    {
        // Converts to panel coordinates, then repaints only the part inside the visible rectangle.
        Insets insets = panel.getInsets();
        int x0 = insets.left;
        int y0 = insets.top;

        rect.x = x0 + x;
        rect.y = y0 + y;
        rect.width = width;
        rect.height = height;

        ((GadgetHost) panel).getVisibleRectangle(otherRect);
        intersection(rect, otherRect, intersection);
        // Rectangles that do not overlap yield width 0, and nothing is repainted.
        if (intersection.width > 0) {
            panel.repaint(intersection.x, intersection.y, 
                          intersection.width, intersection.height);
        }
    }

    /**
     * Compute the intersection of two rectangles.
     */
    protected static final void
    intersection(Rectangle first, Rectangle second, Rectangle result)
    {
        int x1 = Math.max(first.x, second.x);
        int x2 = Math.min(first.x + first.width, second.x + second.width);
        int y1 = Math.max(first.y, second.y);
        int y2 = Math.min(first.y + first.height, second.y + second.height);

        // Only a negative extent empties the result. Rectangles that touch give a zero-width or
        // zero-height result at (x1, y1).
        if (x2 - x1 < 0 || y2 - y1 < 0) {
            // Intersection is void.
            result.x = 0;
            result.y = 0;
            result.width = 0;
            result.height = 0;
        } else {
            result.x = x1;
            result.y = y1;
            result.width = x2 - x1;
            result.height = y2 - y1;
        }
    }

    public Graphics
    getGraphics()
    {
        Insets insets = panel.getInsets();
        int x0 = insets.left;
        int y0 = insets.top;

        Graphics g = panel.getGraphics();

        // Component.getGraphics returns null when the panel is not displayable; callers must
        // handle null.
        if (g != null) {
            g.translate(x0, y0);
            // Confines drawing to the root's area, in gadget coordinates.
            g.clipRect(0, 0, width, height);
        }

        return g;
    }

    public void
    showMenu(MenuSpec menu, int x, int y, ActionListener handler)
    {
        // The menu position is converted from gadget to panel coordinates.
        Insets insets = panel.getInsets();
        int x0 = insets.left;
        int y0 = insets.top;

        ((GadgetHost) panel).showMenu(menu, x0 + x, y0 + y, handler);
    }
}
