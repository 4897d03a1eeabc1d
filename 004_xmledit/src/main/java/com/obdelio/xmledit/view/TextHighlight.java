/*
 * Keeps two text locations and, on relayout, orders them by document position and asks the
 * document view for the rectangles covering the text between them. It then unions those rectangles
 * into the bounds it returns. Paint fills the rectangles cached by the last relayout, so relayout
 * must run before paint for the fill to match the current marks.
 */
package com.obdelio.xmledit.view;

import com.obdelio.xmledit.edit.Mark;
import com.obdelio.xmledit.edit.TextLocation;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Highlights the text between two text locations (e.g. the text selection) with a background
 * color.
 */
public class TextHighlight extends Highlight
{
    public static class Settings extends HighlightSettings
    {
    }

    protected TextLocation mark;
    protected TextLocation mark2;
    protected Settings settings;
    /**
     * Filled by modelToView during relayout and read by paint; its first size entries are the
     * rectangles in use.
     */
    protected RectangleListImpl rectList = new RectangleListImpl();

    public TextHighlight(DocumentView docView, TextLocation mark, TextLocation mark2,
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
        TextLocation first = mark, last = mark2;
        // The marks may come in either order, for example a selection made backwards; swapping
        // makes first the earlier location.
        if (first.isAfter(last)) {
            first = mark2;
            last = mark;
        }
        docView.modelToView(first.getTextNode(), first.getOffset(), last.getTextNode(),
                            last.getOffset(), rectList);
        // Reset before the union so that an empty list yields empty bounds, and so that the first
        // non-empty rectangle replaces the bounds instead of being added to a stale rectangle or
        // to the origin.
        bounds.x = bounds.y = bounds.width = bounds.height = 0;
        for (int i = 0; i < rectList.size; ++i) {
            if (bounds.isEmpty()) {
                bounds.setBounds(rectList.list[i]);
            } else {
                bounds.add(rectList.list[i]);
            }
        }
        return bounds;
    }

    public void paint(Graphics g)
    {
        g.setColor(settings.color);
        for (int i = 0; i < rectList.size; ++i) {
            Rectangle r = rectList.list[i];
            g.fillRect(r.x, r.y, r.width, r.height);
        }
    }
}
