package com.obdelio.xmledit;

import com.obdelio.xmledit.view.RectangleList;
import com.obdelio.xmledit.view.RectangleListImpl;

import fr.bravitec.util.QuickSort;
import com.obdelio.xmledit.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Compute the polygonal envelope of a list of rectangles.
 */
public class RectangularEnvelope
{
    /**
     * Parameter+return value of {@link RectangularEnvelope#compute}.
     * The returned values are: an array of points defining a polygonal
     * envelope and the number of points actually used.
     *
     * <p>To access the points of the polygon returned in <code>Points</code>,
     * use a code such as the following:</p>
     *
     * <pre><code>
     * Points points = new Points();
     * envelope.compute(rectangles, rectangleCount, points);
     * int pointCount = points.count;
     * int[] pointX = points.x;
     * int[] pointY = points.y;
     * ...
     * for (int i = 0; i < pointCount; ++i) {
     *     int x = pointX[i];
     *     int y = pointY[i];
     *     ...
     * }
     * </code></pre>
     */
    public static class Points
    {
        int[] x;
        int[] y;
        int count;

        public Points()
        {
        }
    }

    private RectangleListImpl rectList;

    private int[] polygonX;
    private int[] polygonY;

    /**
     * The point arrays and the rectangle list are reused by every compute call and only grow.
     */
    public RectangularEnvelope()
    {
        rectList = new RectangleListImpl();
        polygonX = new int[0];
        polygonY = new int[0];
    }

    public void compute(Rectangle[] rectangles, int rectangleCount,
                        Points points)
    {
        // Lines from the previous call are dropped; their Rectangle objects are reused.
        rectList.removeAll();
        makeVerticalStack(rectangles, rectangleCount, rectList);

        // Each stacked line contributes four vertices: two on the left side and two on the right.
        int pointCount = 4 * rectList.size;

        if (pointCount > polygonX.length) {
            polygonX = new int[Math.max(pointCount, 2*polygonX.length)];
            polygonY = new int[Math.max(pointCount, 2*polygonX.length)];
        }

        verticalStackEnvelope(rectList.list, rectList.size,
                              polygonX, polygonY);

        // The internal arrays are handed out, not copies, so they are overwritten by the next
        // compute. They may be longer than count.
        points.x = polygonX;
        points.y = polygonY;
        points.count = pointCount;
    }

    /*
     * Merges the rectangles which overlap along the y-axis into "lines" and
     * sorts these lines by their y coordinate.
     */
    private static final void makeVerticalStack(Rectangle[] rectangles,
                                                int rectangleCount,
                                                RectangleListImpl rectList)
    {
        // Nothing to stack; rectList stays empty and compute reports zero points.
        if (rectangleCount <= 0) {
            return;
        }

        Rectangle rect = rectangles[0];
        // The first rectangle is copied into rectList, so union only ever changes these copies,
        // never the caller's rectangles.
        rectList.appendRectangle(rect.x, rect.y, rect.width, rect.height);

        Rectangle line = rectList.list[0];

        for (int i = 1; i < rectangleCount; ++i) {
            rect = rectangles[i];

            // Each y-range is half-open, [y, y+height). Ranges that only touch are separate lines:
            // y=0,h=10 and y=10,h=5 do not merge.
            if ((rect.y >= line.y && rect.y < line.y+line.height) ||
                (rect.y+rect.height > line.y &&
                 rect.y+rect.height <= line.y+line.height) ||
                (line.y >= rect.y && line.y < rect.y+rect.height) ||
                (line.y+line.height > rect.y &&
                 line.y+line.height <= rect.y+rect.height)) {
                // The item appears on the same line as the first if they
                // overlap along the y-axis.

                union(line, rect);
            } else {
                // Otherwise look for an overlapping line among all the entries.
                // The first match absorbs rect and becomes the current line.
                line = null;

                int last = rectList.size - 1;

                for (int j = 0; j <= last; ++j) {
                    Rectangle l = rectList.list[j];

                    if ((rect.y >= l.y && rect.y < l.y+l.height) ||
                        (rect.y+rect.height > l.y &&
                         rect.y+rect.height <= l.y+l.height) ||
                        (l.y >= rect.y && l.y < rect.y+rect.height) ||
                        (l.y+l.height > rect.y &&
                         l.y+l.height <= rect.y+rect.height)) {
                        line = l;
                        union(line, rect);
                        break;
                    }
                }

                // No overlap was found, so rect starts a new line, which becomes the current line
                // for the next rectangle.
                if (line == null) {
                    rectList.appendRectangle(rect.x, rect.y,
                                             rect.width, rect.height);
                    line = rectList.list[rectList.size-1];
                }
            }
        }

        if (rectList.size > 0) {
            // Sorts lines by ascending y; the end index passed is inclusive.
            QuickSort.sort(rectList.list, 0, rectList.size-1, rectCompare);

            // A line grown by union may now overlap the lines after it; these are merged into it.
            // The slots are swapped, not copied, so each keeps its own Rectangle for reuse.
            int last = 0;
            for (int i = 1; i < rectList.size; ++i) {
                Rectangle l = rectList.list[i];
                Rectangle merged = rectList.list[last];

                if (l.y < merged.y+merged.height) {
                    union(merged, l);
                } else {
                    rectList.list[i] = rectList.list[++last];
                    rectList.list[last] = l;
                }
            }
            rectList.size = last + 1;
        }
    }

    /**
     * Grows u to the bounding box of u and r. An empty r leaves u unchanged; an empty u becomes r.
     * Example: (0,0,10,5) and (5,3,10,10) give (0,0,15,13).
     */
    private static final void union(Rectangle u, Rectangle r)
    {
        if (r.width <= 0 || r.height <= 0) {
            return;
        } else if (u.width <= 0 || u.height <= 0) {
            u.x = r.x;
            u.y = r.y;
            u.width = r.width;
            u.height = r.height;
            return;
        }

        int x1 = Math.min(u.x, r.x);
        int x2 = Math.max(u.x+u.width, r.x+r.width);
        int y1 = Math.min(u.y, r.y);
        int y2 = Math.max(u.y+u.height, r.y+r.height);

        u.x = x1;
        u.y = y1;
        u.width = x2 - x1;
        u.height = y2 - y1;
    }

    /*
     * Walks the stacked rectangles from top to bottom, filling the left side
     * of the polygon from the start of the arrays and its right side from
     * their end.
     */
    private static final void verticalStackEnvelope(Rectangle[] rectangles,
                                                    int rectangleCount,
                                                    int[] polygonX,
                                                    int[] polygonY)

    {
        int left = 0;
        // The left side fills from index 0 upward and the right side from 4n-1 downward. Read in
        // order, the array goes down the left side and back up the right.
        int right = 4*rectangleCount - 1;

        for (int i = 0; i < rectangleCount; ++i) {
            Rectangle rect = rectangles[i];

            int x1 = rect.x;
            int y1 = rect.y;
            // Inclusive pixel coordinates: x2 and y2 are the last pixel covered, not one past it.
            int x2 = rect.x + rect.width - 1;
            int y2 = rect.y + rect.height - 1;

            // The previous line's bottom vertices are moved down to this line's top, so no gap is
            // left between lines. Example: (0,0,100,10) then (20,15,50,10) give
            // (0,0),(0,15),(20,15),(20,24),(69,24),(69,15),(99,15),(99,0).
            if (i > 0) {
                polygonY[left-1] = y1;
                polygonY[right+1] = y1;
            }

            polygonX[left] = x1;
            polygonY[left] = y1;
            ++left;

            polygonX[left] = x1;
            polygonY[left] = y2;
            ++left;

            polygonX[right] = x2;
            polygonY[right] = y1;
            --right;

            polygonX[right] = x2;
            polygonY[right] = y2;
            --right;
        }
    }

    public static class RectangleCompare implements QuickSort.Compare
    {
        public RectangleCompare()
        {
	}

        public int compare(Object o1, // Rectangle:
                           Object o2) // Rectangle:
        {
            // Orders rectangles by ascending y.
            return ((Rectangle) o1).y - ((Rectangle) o2).y;
        }
    }

    /**
     * A single comparator shared by every call; it has no state.
     */
    public static RectangleCompare rectCompare = new RectangleCompare();

    /**
     * Test program: each argument is one rectangle "x,y,width,height". It draws the inputs in gray
     * and the envelope in red.
     */
    public static void main(String[] args)
    {
        RectangleListImpl rectList = new RectangleListImpl();

        for (int i = 0; i < args.length; ++i) {
            appendRectangle(rectList, args[i]);
        }

        final Rectangle[] rectangles = rectList.list;
        final int rectangleCount = rectList.size;

        Points points = new Points();
        (new RectangularEnvelope()).compute(rectangles, rectangleCount,
                                            points);

        final int[] pointX = points.x;
        final int[] pointY = points.y;
        final int pointCount = points.count;

        Frame frame = new Frame("TestRectangularEnveloppe");
        frame.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    System.exit(0);
                }
            });

        Canvas canvas = new Canvas() {
                public void paint(Graphics g) {
                    g.setColor(Color.gray);

                    for (int i = 0; i < rectangleCount; ++i) {
                        Rectangle rect = rectangles[i];
                        // drawRect covers width+1 pixels, hence the -1 to outline exactly the
                        // rectangle's pixels.
                        g.drawRect(rect.x, rect.y, rect.width-1, rect.height-1);
                    }

                    g.setColor(Color.red);

                    g.drawPolygon(pointX, pointY, pointCount);

                    for (int i = 0; i < pointCount; ++i) {
                        int px = pointX[i];
                        int py = pointY[i];
                        // 3x3 marker centred on each vertex.
                        g.fillRect(px-1, py-1, 3, 3);
                    }
                }
            };
        canvas.setBackground(Color.white);
        canvas.setSize(500, 500);

        frame.add(canvas, BorderLayout.CENTER);
        frame.pack();
        frame.show();
    }

    /**
     * spec must be four comma-separated integers with width and height above zero. Otherwise it
     * throws IllegalArgumentException carrying spec.
     */
    private static void appendRectangle(RectangleList rectList, String spec)
    {
        int[] coords = new int[4];
        String[] split = StringUtil.split(spec, ',');

        if (split.length != 4) {
            throw new IllegalArgumentException(spec);
        }

        for (int i = 0; i < 4; ++i) {
            try {
                coords[i] = Integer.parseInt(split[i]);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(spec);
            }

            if (i >= 2 && coords[i] <= 0) {
                throw new IllegalArgumentException(spec);
            }
        }

        rectList.appendRectangle(coords[0], coords[1],
                                 coords[2], coords[3]);
    }
}
