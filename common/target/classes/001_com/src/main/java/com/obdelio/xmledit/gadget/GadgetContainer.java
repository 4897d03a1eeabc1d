package com.obdelio.xmledit.gadget;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Superclass of every composite gadget.
 */
public abstract class GadgetContainer extends Gadget {
    /**
     * Insert and remove swap in a new array, but replaceChild writes into the current one. An
     * array taken from getChildren() therefore stays stale after insert/remove and changes after
     * replace.
     */
    protected Gadget[] children = new Gadget[0];

    public static final int NO_SIDE = 0;
    public static final int TOP_SIDE = 1;
    public static final int BOTTOM_SIDE = 2;
    public static final int LEFT_SIDE = 3;
    public static final int RIGHT_SIDE = 4;

    protected GadgetContainer() {
    }

    public void addChild(Gadget child) {
        insertChild(children.length, child);
    }

    /**
     * index must be in 0..getChildCount(). Example: with 3 children and index 1, slot 0 is kept,
     * slots 1-2 move to 2-3, and child lands in 1.
     */
    public void insertChild(int index, Gadget child) {
        Gadget[] newChildren = new Gadget[children.length + 1];
        if (index > 0) {
            System.arraycopy(children, 0, newChildren, 0, index);
        }
        int count = children.length - index;
        if (count > 0) {
            System.arraycopy(children, index, newChildren, index + 1, count);
        }
        newChildren[index] = child;
        children = newChildren;
        // The host is told only after the child is in the array and its parent is set.
        child.parent = this;
        
        // A non-null panel must implement GadgetHost, or this cast throws ClassCastException.
        Container panel = getPanel();
        if (panel != null) {
            ((GadgetHost) panel).gadgetAdded(child);
        }
    }

    public void removeChild(Gadget child) {
        int index = indexOfChild(child);
        if (index >= 0) {
            removeChild(index);
        }
    }

    /**
     * index must be in 0..getChildCount()-1; later children shift down by one.
     */
    public void removeChild(int index) {
        Gadget child = children[index];

        Gadget[] newChildren = new Gadget[children.length - 1];
        if (index > 0) {
            System.arraycopy(children, 0, newChildren, 0, index);
        }
        int first = index + 1;
        int count = children.length - first;
        if (count > 0) {
            System.arraycopy(children, first, newChildren, index, count);
        }
        children = newChildren;
        child.parent = null;
        
        // The event dispatcher is told before the host.
        EventDispatcher dispatcher = getEventDispatcher();
        if (dispatcher != null) {
            dispatcher.gadgetRemoved(child);
        }
        Container panel = getPanel();
        if (panel != null) {
            ((GadgetHost) panel).gadgetRemoved(child);
        }
    }

    /**
     * If oldChild is not a child, the index is -1 and the array access below throws.
     */
    public void replaceChild(Gadget oldChild, Gadget newChild) {
        replaceChild(indexOfChild(oldChild), newChild);
    }

    /**
     * Replaces in place, so the array length and the other indices are unchanged.
     */
    public void replaceChild(int index, Gadget newChild) {
        Gadget oldChild = children[index];
        children[index] = newChild;
        oldChild.parent = null;
        newChild.parent = this;

        EventDispatcher dispatcher = getEventDispatcher();
        if (dispatcher != null) {
            dispatcher.gadgetRemoved(oldChild);
        }
        GadgetHost panel = (GadgetHost) getPanel();
        if (panel != null) {
            panel.gadgetRemoved(oldChild);
            panel.gadgetAdded(newChild);
        }
    }

    /**
     * Returns the live array, not a copy.
     */
    public Gadget[] getChildren() {
        return children;
    }

    /**
     * Compares by identity, not equals().
     */
    public int indexOfChild(Gadget child) {
        for (int i = 0; i < children.length; ++i) {
            if (children[i] == child) {
                return i;
            }
        }
        return -1;
    }

    public Gadget getChild(int index) {
        return children[index];
    }

    public int getChildCount() {
        return children.length;
    }

    /**
     * Searches the whole subtree depth-first; a container is not its own ancestor.
     */
    public boolean isAncestorOf(Gadget gadget) {
        for (int i = 0; i < children.length; ++i) {
            Gadget child = children[i];
            if (child == gadget ||
                  (child instanceof GadgetContainer && 
                    ((GadgetContainer) child).isAncestorOf(gadget))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Coordinates are in this container's frame, and bounds are half-open. Where children overlap,
     * the first one in array order wins.
     */
    public int indexOfChildAt(int ownX, int ownY) {
        for (int i = 0; i < children.length; ++i) {
            Gadget child = children[i];
            if (ownX >= child.x && ownX < child.x + child.width && 
                ownY >= child.y && ownY < child.y + child.height) {
                return i;
            }
        }
        return -1;
    }

    /**
     * point is both input and output. On return it is relative to the returned gadget; if the
     * point is outside this container, the result is null and point is unchanged.
     */
    public Gadget findGadgetAt(Point point) {
         int x = point.x;
         int y = point.y;

        Gadget gadget = null;
        if (x >= 0 && x < this.width && y >= 0 && y < this.height) {
            gadget = this;

            outer:
            while (true) {
                // The cast holds because the loop only continues when gadget is this or a
                // GadgetContainer child.
                Gadget[] container_children = ((GadgetContainer) gadget).children;

                for (int i = 0; i < container_children.length; ++i) {
                    Gadget child = container_children[i];

                    if (x >= child.x && x < child.x + child.width && 
                        y >= child.y && y < child.y + child.height) {

                        x -= child.x;
                        y -= child.y;
                        gadget = child;

                        if (! (child instanceof GadgetContainer)) {
                            // Leaf gadget.
                            break outer;
                        }

                        // Iterate on subchildren (if any) of child.
                        continue outer;
                    }
                }

                // No child contains the point.
                break;
            }
        }
             
        point.x = x;
        point.y = y;
        return gadget;
    }

    public abstract void getSizeConstraints(Gadget child, Dimension d);

    public void paintRelayout(Gadget child, int previousWidth, 
                               int previousHeight) {
        paintRelayout(child, previousWidth, previousHeight, NO_SIDE, -1);
    }

    /**
     * side and length are not used here. If the relayout keeps the size, only this container is
     * repainted. Otherwise the parent relays out instead, and at the root nothing is repainted
     * here.
     */
    public void paintRelayout(Gadget child, int previousWidth, 
                               int previousHeight, int side, int length) {
        int oldWidth = width;
        int oldHeight = height;

        relayout(false);
        if (width == oldWidth && height == oldHeight) {
            repaint(0, 0, width, height);
        } else if (parent != null) {
            parent.paintRelayout(this, oldWidth, oldHeight, NO_SIDE, -1);
        }
    }

    public void paint(Graphics g) {
        Rectangle clip = g.getClipBounds();
        int count = children.length;
        for (int i = 0; i < count; ++i) {
            Gadget child = children[i];

            // A null clip means every child is painted.
            if (clip != null) {
                // Skip any child not intersecting clip.
                if (child.x < clip.x + clip.width
                 && child.y < clip.y + clip.height
                 && child.x + child.width > clip.x
                 && child.y + child.height > clip.y) {
                    // OK.
                } else {
                    continue;
                }
            }

            // The child draws in its own coordinates and is clipped to its bounds; the copy is
            // disposed even if the paint throws.
            Graphics tmp = g.create(child.x, child.y, child.width, child.height);
            try {
                child.paint(tmp);
            } finally {
                tmp.dispose();
            }
        }
    }

    public void print(Graphics g) {
        Rectangle clip = g.getClipBounds();
        int count = children.length;
        for (int i = 0; i < count; ++i) {
            Gadget child = children[i];

            if (clip != null) {
                // Skip any child not intersecting clip.
                if (child.x < clip.x + clip.width
                 && child.y < clip.y + clip.height
                 && child.x + child.width > clip.x
                 && child.y + child.height > clip.y) {
                    // OK.
                } else {
                    continue;
                }
            }

            Graphics tmp = g.create(child.x, child.y, child.width, child.height);
            try {
                child.print(tmp);
            } finally {
                tmp.dispose();
            }
        }
    }

    /**
     * null means this container has no ranges of its own; GadgetPrinter still collects its
     * children's ranges.
     */
    public int[] getNonBreakableVerticalRanges() {
        return null;
    }
}
