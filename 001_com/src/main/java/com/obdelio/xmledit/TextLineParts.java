/*
 * Finds the visual line of text gadgets just before or just after the line that holds a given text
 * offset, and records each of its gadgets with a root-relative position. get locates the gadget
 * for the offset and scans away from the adjacent line to widen bounds to the current line. It
 * then scans toward the adjacent line, with processGadget grouping gadgets by vertical overlap.
 * processText carries both scans into neighbouring text models through Traversal. Results stay in
 * reused fields and are read afterwards through getParts, getPartCount and getBounds.
 */
package com.obdelio.xmledit;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.model.ElementModel;
import com.obdelio.xmledit.model.TextModel;
import com.obdelio.xmledit.modeltool.Traversal;
import com.obdelio.xmledit.view.GadgetListImpl;
import com.obdelio.xmledit.view.RectangleList;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * Collects the text view parts (gadgets) which make up a line of text.
 */
public class TextLineParts implements Traversal.Handler, RectangleList
{
    /**
     * One collected gadget, with its origin converted to root coordinates; instances are pooled in
     * parts and overwritten by later calls.
     */
    public static class Part
    {
        public int x; // Relative to the root gadget.
        public int y; // Relative to the root gadget.
        public Gadget gadget;
    }

    /**
     * Pool of Part objects; only the first partCount entries belong to the last result, and the
     * rest are stale.
     */
    private Part[] parts;
    private int partCount;
    /**
     * Extent of the line being assembled; a height of zero or less means no gadget has been taken
     * yet.
     */
    private Rectangle bounds;

    private int viewIndex;
    private GadgetListImpl gadgetList;
    /**
     * processText fills this list, so the gadgets of neighbouring texts do not overwrite
     * gadgetList, which get still scans after a traversal returns.
     */
    private GadgetListImpl gadgetList2;
    private Point point;

    /**
     * True while the scan is still on the offset's own line, so a gadget off that line starts the
     * adjacent line; once that line has started it is false, and the next off-line gadget ends the
     * scan.
     */
    private boolean crossLine;
    private boolean backwards;

    public TextLineParts()
    {
        parts = new Part[0];
        partCount = 0;

        bounds = new Rectangle();

        gadgetList = new GadgetListImpl();
        gadgetList2 = new GadgetListImpl();

        point = new Point();
    }

    /**
     * Returns the number of parts on the line before the offset's line when before is true, or
     * after it otherwise. Returns 0 when the text has no view for viewIndex, when no gadget maps
     * the offset, or when no adjacent line exists.
     */
    public int get(boolean before, TextModel text, int offset, int viewIndex)
    {
        bounds.x = bounds.y = bounds.width = bounds.height = 0;
        partCount = 0;

        TextView view = (TextView) text.getDocumentListenerData(viewIndex);
        if (view == null) {
            return 0;
        }

        gadgetList.removeAll();
        view.getGadgets(gadgetList, viewIndex);

        // Find gadget containing this offset.

        int gadgetIndex = -1;
        int i;

        for (i = 0; i < gadgetList.size; ++i) {
            Gadget gadget = gadgetList.list[i];

            if (gadget instanceof TextViewPart) {
                // A positive result marks the gadget holding the offset; this object is passed as
                // the RectangleList, so any rectangles reported are dropped.
                int x =
                    ((TextViewPart) gadget).modelToGadget(offset, 0, this);
                if (x > 0) {
                    gadgetIndex = i;
                    break;
                }
            }
        }

        if (gadgetIndex < 0) {
            return 0;
        }

        this.viewIndex = viewIndex;

        // The first loop walks forward from the offset's gadget only to widen bounds to the whole
        // current line. The second loop walks backward from the gadget before it, so the first
        // off-line gadget begins the previous line, which is then collected in reverse order.
        if (before) {
            crossLine = false;

            for (i = gadgetIndex; i < gadgetList.size; ++i) {
                if (!processGadget(gadgetList.list[i])) {
                    break;
                }
            }

            // Reaching the end of this text's gadgets means the line may continue in the texts
            // that follow.
            if (i >= gadgetList.size) {
                backwards = false;
                Traversal.traverseAfter(text, this);
            }

            crossLine = true;

            for (i = gadgetIndex-1; i >= 0; --i) {
                if (!processGadget(gadgetList.list[i])) {
                    break;
                }
            }

            if (i < 0) {
                backwards = true;
                Traversal.traverseBefore(text, this);
            }
        } else {
            // Mirror image: the current line is measured backward, and the next line is collected
            // forward from the gadget after the offset's one.
            crossLine = false;

            for (i = gadgetIndex; i >= 0; --i) {
                if (!processGadget(gadgetList.list[i])) {
                    break;
                }
            }

            if (i < 0) {
                backwards = true;
                Traversal.traverseBefore(text, this);
            }

            crossLine = true;

            for (i = gadgetIndex+1; i < gadgetList.size; ++i) {
                if (!processGadget(gadgetList.list[i])) {
                    break;
                }
            }

            if (i >= gadgetList.size) {
                backwards = false;
                Traversal.traverseAfter(text, this);
            }
        }

        // crossLine still being true means every scanned gadget shared the offset's line, so what
        // was collected is the current line and is discarded.
        if (crossLine) {
            // No adjacent line has been found.

            bounds.x = bounds.y = bounds.width = bounds.height = 0;
            partCount = 0;
        }

        return partCount;
    }

    /**
     * Returns false only when the gadget lies off the current line and crossLine is false, which
     * tells the caller to stop; gadgets that are not TextViewParts are skipped. Two gadgets share
     * a line when their vertical ranges overlap. With bounds at y 10 and height 20 (10 to 30), a
     * gadget at y 25 with height 15 joins the line, while one at y 30 does not.
     */
    private boolean processGadget(Gadget gadget)
    {
        if (!(gadget instanceof TextViewPart)) {
            return true;
        }

        point.x = point.y = 0;
        gadget.gadgetToRoot(point);

        if (bounds.height <= 0) {
            // No previous gadget.

            bounds.x = point.x;
            bounds.y = point.y;
            bounds.width = gadget.width;
            bounds.height = gadget.height;

            addPart(point, gadget);
            return true;
        } else if ((point.y >= bounds.y &&
                    point.y < bounds.y+bounds.height) ||
                   (point.y+gadget.height > bounds.y &&
                    point.y+gadget.height <= bounds.y+bounds.height) ||
                   (bounds.y >= point.y &&
                    bounds.y < point.y+gadget.height) ||
                   (bounds.y+bounds.height > point.y &&
                    bounds.y+bounds.height <= point.y+gadget.height)) {
            // Gadget appears on the same line as previous one.

            union(bounds, point.x, point.y, gadget.width, gadget.height);

            addPart(point, gadget);
            return true;
        } else {
            if (!crossLine) {
                return false;
            }

            // New line!

            bounds.x = point.x;
            bounds.y = point.y;
            bounds.width = gadget.width;
            bounds.height = gadget.height;

            // The parts of the offset's own line are dropped, so only the adjacent line is kept.
            partCount = 0;
            addPart(point, gadget);

            crossLine = false;
            return true;
        }
    }

    /**
     * Grows the pool to max(10, twice the length), so 0 becomes 10 and then 20. New slots get
     * fresh Part objects, and existing ones are reused rather than reallocated.
     */
    private void addPart(Point point, Gadget gadget)
    {
        if (partCount == parts.length) {
            // Grow list:

            Part[] newParts = new Part[Math.max(10, 2*parts.length)];
            System.arraycopy(parts, 0, newParts, 0, parts.length);

            for (int i = parts.length; i < newParts.length; ++i) {
                newParts[i] = new Part();
            }

            parts = newParts;
        }

        Part part = parts[partCount++];
        part.x = point.x;
        part.y = point.y;
        part.gadget = gadget;
    }

    /**
     * Grows bounds to cover the given rectangle; an empty rectangle is ignored, and empty bounds
     * are replaced by it. Example: bounds (0,0,10,10) with (5,5,10,10) gives (0,0,15,15).
     */
    private static final void union(Rectangle bounds,
                                    int x, int y, int width, int height)
    {
        if (width <= 0 || height <= 0) {
            return;
        } else if (bounds.width <= 0 || bounds.height <= 0) {
            bounds.x = x;
            bounds.y = y;
            bounds.width = width;
            bounds.height = height;
            return;
        }

        int x1 = Math.min(bounds.x, x);
        int x2 = Math.max(bounds.x+bounds.width, x+width);
        int y1 = Math.min(bounds.y, y);
        int y2 = Math.max(bounds.y+bounds.height, y+height);

        bounds.x = x1;
        bounds.y = y1;
        bounds.width = x2 - x1;
        bounds.height = y2 - y1;
    }

    /**
     * The array may be longer than getPartCount and is refilled by the next get call.
     */
    public Part[] getParts()
    {
        return parts;
    }

    public int getPartCount()
    {
        return partCount;
    }

    /**
     * Returns the bounding box of the parts representing a text line.
     */
    public Rectangle getBounds()
    {
        return bounds;
    }

    // Traversal.Handler
    // ------------------------------------------------------------------------

    public Object processText(TextModel text)
    {
        TextView view = (TextView) text.getDocumentListenerData(viewIndex);
        if (view == null) {
            return null;
        }

        gadgetList2.removeAll();
        view.getGadgets(gadgetList2, viewIndex);

        // Scans another text's gadgets in the current traversal direction. As soon as a gadget
        // ends the line, it returns that text instead of null.
        if (backwards) {
            for (int i = gadgetList2.size-1; i >= 0; --i) {
                if (!processGadget(gadgetList2.list[i])) {
                    return text;
                }
            }
        } else {
            for (int i = 0; i < gadgetList2.size; ++i) {
                if (!processGadget(gadgetList2.list[i])) {
                    return text;
                }
            }
        }

        return null;
    }

    public Object enterElement(ElementModel element)
    {
        return null;
    }

    public Object leaveElement(ElementModel element)
    {
        return null;
    }

    // RectangleList
    // ------------------------------------------------------------------------

    public void appendRectangle(int x, int y, int width, int height)
    {
        // Intentionally empty.
    }
}
