/*
 * Frames a node, or a run of sibling nodes between two node marks. relayout asks the DocumentView
 * for each node's rectangles, stores them in rectList and unions them into bounds. paint draws a
 * two-pixel frame around each stored rectangle after the text. Because paint reads only what
 * relayout stored, relayout must run first.
 */
package com.obdelio.xmledit.view;

import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.edit.Mark;
import com.obdelio.xmledit.edit.NodeMark;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Highlights a node, or the range of sibling nodes between two node marks, by drawing a frame
 * around the gadgets of their views.
 */
public class NodeHighlight extends Highlight
{
    public static class Settings extends HighlightSettings
    {
    }

    protected NodeMark mark;
    protected NodeMark mark2;
    protected Settings settings;
    protected RectangleListImpl rectList = new RectangleListImpl();
    /**
     * Scratch list refilled for each node in relayout.
     */
    private RectangleListImpl nodeRects = new RectangleListImpl();

    /**
     * @param mark2 the last node of the range, or null
     */
    public NodeHighlight(DocumentView docView, NodeMark mark, NodeMark mark2,
                         Settings settings)
    {
        super(docView);
        this.mark = mark;
        this.mark2 = mark2;
        this.settings = settings;
    }

    public Mark getMark()
    {
        return mark;
    }

    public Mark getMark2()
    {
        return mark2;
    }

    public Rectangle relayout()
    {
        rectList.removeAll();
        // Reset so that a node with no rectangles leaves empty bounds.
        bounds.x = bounds.y = bounds.width = bounds.height = 0;

        Node first = mark.getNode();
        Node last = (mark2 == null) ? first : mark2.getNode();
        Node node = first;
        // Walks forward from the first mark. If last is never reached, mark2 comes before mark.
        // For example, with siblings A, B, C, mark on C and mark2 on A, the walk from C ends at
        // null, so the ends are swapped to A and C.
        while (node != null && node != last) {
            node = node.getNextSibling();
        }
        if (node == null) {
            first = last;
            last = mark.getNode();
        }
        // Stops at last, or at the end of the sibling list if last is not a following sibling.
        for (node = first; node != null; node = node.getNextSibling()) {
            docView.modelToView(node, nodeRects);
            for (int i = 0; i < nodeRects.size; ++i) {
                Rectangle r = nodeRects.list[i];
                rectList.appendRectangle(r.x, r.y, r.width, r.height);
                // The first rectangle replaces the empty bounds; calling add on them would pull in
                // the origin 0,0.
                if (bounds.isEmpty()) {
                    bounds.setBounds(r);
                } else {
                    bounds.add(r);
                }
            }
            if (node == last) {
                break;
            }
        }
        return bounds;
    }

    public void paint(Graphics g)
    {
        g.setColor(settings.color);
        for (int i = 0; i < rectList.size; ++i) {
            Rectangle r = rectList.list[i];
            // drawRect covers width+1 pixels, so -1 fills exactly r, and the second rectangle
            // inset by one with -3 gives a two-pixel frame inside r.
            g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
            g.drawRect(r.x + 1, r.y + 1, r.width - 3, r.height - 3);
        }
    }

    public boolean isAboveText()
    {
        return true;
    }
}
