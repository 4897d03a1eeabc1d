/*
 * Outlines the subelement held by mark in the DocumentView. refresh repaints the area outlined
 * last, calls relayout to fetch the subelement's rectangles and their bounding box nextRect, then
 * schedules a repaint of nextRect. paint draws a single rectangle as a rectangle outline, and
 * several as one polygon computed by RectangularEnvelope. It then moves nextRect into currentRect
 * and clears the layout, so the next refresh erases that area.
 */
package com.obdelio.xmledit;

import com.obdelio.xmledit.view.RectangleListImpl;

import com.obdelio.xmledit.model.SubelementModel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

public class DefaultSubelementSelection extends SubelementSelection {
    /**
     * Outline color, red by default; setColor repaints currentRect.
     */
    private Color color;

    private RectangleListImpl rectList;
    private Rectangle nextRect;
    private Rectangle currentRect;

    /**
     * Reused on each paint to turn several rectangles into one outline polygon held in points.
     */
    private RectangularEnvelope envelope;
    private RectangularEnvelope.Points points;

    public DefaultSubelementSelection(DocumentView docView) {
        super(docView);

        color = Color.red;

        rectList = new RectangleListImpl();
        nextRect = new Rectangle(); // empty
        currentRect = new Rectangle(); // empty

        envelope = new RectangularEnvelope();
        points = new RectangularEnvelope.Points();
    }

    public void setColor(Color color) {
        this.color = color;
        repaint();
    }

    private void repaint() {
        if (currentRect.width > 0) {
            docView.repaint(currentRect.x, currentRect.y,
                            currentRect.width, currentRect.height);
        }
    }

    public Color getColor() {
        return color;
    }

    public Rectangle refresh() {
        // Repaint area previously occuppied by outline of selected
        // subelement.
        if (currentRect.width > 0) {
            docView.repaint(currentRect.x, currentRect.y,
                            currentRect.width, currentRect.height);

            currentRect.x = currentRect.y =
                currentRect.width = currentRect.height = 0; // empty
        }

        // Find out which rectangles make up the outline.
        relayout();

        // Return the area occuppied by the outline, at next rendering.
        if (nextRect.width > 0) {
            docView.repaint(nextRect.x, nextRect.y,
                            nextRect.width, nextRect.height);
        }

        return nextRect;
    }

    /**
     * Paints just the rectangles corresponding to the current subelement
     * selection.
     */
    public void paint(Graphics g) {
        // Rebuilds the layout when refresh has not run since the last paint.
        if (nextRect.width <= 0) {
            relayout();
        }

        int n = rectList.size;
        // Returns before the hand-over below, so currentRect keeps its earlier value.
        if (n <= 0) {
            return;
        }

        // The clip test is made once, on the bounding box; if any part meets the clip, the whole
        // outline is drawn.
        Rectangle clip = g.getClipBounds();

        // N.B. No need to compute the intersection between nextRect and clip.
        if (clip == null ||
            (nextRect.x < clip.x + clip.width &&
             nextRect.y < clip.y + clip.height &&
             nextRect.x + nextRect.width > clip.x &&
             nextRect.y + nextRect.height > clip.y)) {

            g.setColor(color);

            Rectangle[] list = rectList.list;

            if (n == 1) {
                Rectangle rect = list[0];
                // Subtracting 1 keeps the outline inside the rectangle's pixels: (10,10,20,5) is
                // outlined from x 10 to 29 and y 10 to 14.
                g.drawRect(rect.x, rect.y, rect.width - 1, rect.height - 1);
            } else {
                envelope.compute(rectList.list, n, points);
                g.drawPolygon(points.x, points.y, points.count);
            }
        }

        // Done whether or not the outline met the clip, so the next refresh still erases this
        // area.
        currentRect.x = nextRect.x;
        currentRect.y = nextRect.y;
        currentRect.width = nextRect.width;
        currentRect.height = nextRect.height;

        nextRect.x = nextRect.y = nextRect.width = nextRect.height = 0; // empty
        rectList.removeAll();
    }

    private void relayout() {
        rectList.removeAll();
        nextRect.x = nextRect.y = nextRect.width = nextRect.height = 0; // empty

        // mark is dereferenced here, so it must be set before refresh or paint.
        SubelementModel selected = mark.getSubelement();
        if (selected == null) {
            return;
        }

        docView.modelToView(selected, rectList);

        int n = rectList.size;
        Rectangle[] list = rectList.list;

        // Compute bounding rectangle of the outline rectangles.
        for (int i = 0; i < n; ++i) {
            Rectangle rect = list[i];

            if (rect.height <= 0) { // empty
                continue;
            }

            // Widened so union counts it: (40,12,0,16) becomes (40,12,1,16).
            if (rect.width <= 0) {
                rect.width = 1;
            }

            union(nextRect, rect);
        }
    }

    /**
     * Computes "u = u ** r".
     */
    private static final void union(Rectangle u, Rectangle r) {
        // Here w and h hold the right and bottom edges, not sizes: u (0,0,10,10) and r (5,20,10,4)
        // give w 15, h 24, so u becomes (0,0,15,24).
        if (r.width <= 0 || r.height <= 0) { // empty
            return;
        }

        if (u.width <= 0 || u.height <= 0) { // empty
            u.x = r.x;
            u.y = r.y;
            u.width = r.width;
            u.height = r.height;
        } else {
            int x = Math.min(u.x, r.x);
            int w = Math.max(u.x + u.width, r.x + r.width);
            int y = Math.min(u.y, r.y);
            int h = Math.max(u.y + u.height, r.y + r.height);

            u.x = x;
            u.y = y;
            u.width = w - x;
            u.height = h - y;
        }
    }
}
