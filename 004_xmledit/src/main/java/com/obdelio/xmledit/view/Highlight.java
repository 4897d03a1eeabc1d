package com.obdelio.xmledit.view;

import com.obdelio.xmledit.edit.Mark;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * The visual rendering of one mark, or of the range between two marks, in a
 * {@link DocumentView}. Bounds are in the coordinates of the DocumentView.
 */
public abstract class Highlight
{
    protected DocumentView docView;
    protected Rectangle bounds = new Rectangle();

    protected Highlight(DocumentView docView)
    {
        this.docView = docView;
    }

    public abstract Mark getMark();

    /**
     * The second mark of a range highlight, or null.
     */
    public Mark getMark2()
    {
        return null;
    }

    /**
     * The bounds computed by the last {@link #relayout}.
     */
    public Rectangle getBounds()
    {
        return bounds;
    }

    /**
     * Computes the bounds again from the current position of the marks and the current layout.
     */
    public abstract Rectangle relayout();

    public abstract void paint(Graphics g);

    /**
     * True when this highlight is painted after the text.
     */
    public boolean isAboveText()
    {
        return false;
    }

    /**
     * Called when the highlight is no longer used.
     */
    public void dispose()
    {
    }
}
