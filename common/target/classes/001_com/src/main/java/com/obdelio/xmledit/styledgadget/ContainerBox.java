package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;

import java.awt.Dimension;
import java.awt.Graphics;

/**
 * A box which may contain children.
 */
public abstract class ContainerBox extends GadgetContainer implements Styled
{
    protected Style style;

    protected ContainerBox()
    {
        this(Box.DEFAULT_STYLE);
    }

    protected ContainerBox(Style style)
    {
        this.style = style;
    }

    public void setStyle(Style style)
    {
        this.style = style;
    }

    public Style getStyle()
    {
        return style;
    }

    /**
     * Same decoration arithmetic as Box.layout. layoutContent positions children relative to the
     * content area, and the loop below shifts them by the top-left decoration.
     */
    public void layout(int constrainedWidth, int constrainedHeight,
        boolean recursive)
    {
        final int x0 = style.borderWidth + style.paddingLeft;
        final int y0 = style.borderWidth + style.paddingTop;
        final int decorWidth = x0 + style.borderWidth + style.paddingRight;
        final int decorHeight = y0 + style.borderWidth + style.paddingBottom;

        // Constrained sizes we give the content are the true pixels available
        // for it excluding the space taken by our decorations. Subtracting
        // the decorations might yield a value <= 0 (which is interpreted as
        // "no limit"). Therefore, pass at least 1 in that case.

        if (constrainedWidth > 0) {
            constrainedWidth -= decorWidth;
            if (constrainedWidth <= 0) {
                constrainedWidth = 1;
            }
        }

        if (constrainedHeight > 0) {
            constrainedHeight -= decorHeight;
            if (constrainedHeight <= 0) {
                constrainedHeight = 1;
            }
        }

        if (children.length != 0) {
            layoutContent(constrainedWidth, constrainedHeight, recursive);

            for (int i = 0; i < children.length; ++i) {
                Gadget child = children[i];

                // Because of +=, layoutContent must assign child.x and child.y on every call, or
                // the offsets accumulate.
                child.x += x0;
                child.y += y0;
            }
        }
        else {
            layoutEmptyContent(constrainedWidth, constrainedHeight);
        }

        width += decorWidth;
        height += decorHeight;
    }

    /**
     * An empty container takes the empty-content size and is widened to a positive constrained
     * width, but its height is never stretched.
     */
    protected void layoutEmptyContent(int constrainedWidth, int constrainedHeight)
    {
        Dimension size = Box.getEmptyContentSize(this, style);

        width = size.width;
        if (constrainedWidth > 0) {
            if (width < constrainedWidth) {
                width = constrainedWidth;
            }
        }

        height = size.height;
    }

    protected abstract void layoutContent(int constrainedWidth, int constrainedHeight,
        boolean recursive);

    /**
     * Unlike Box, this does not translate before paintContent, because children already carry the
     * content offset from layout.
     */
    public void paint(Graphics g)
    {
        Box.drawBox(g, style, width, height);

        if (children.length == 0) {
            paintEmptyContent(g);
        }
        else {
            paintContent(g);
        }
    }

    protected void paintEmptyContent(Graphics g)
    {
        final int x0 = style.borderWidth + style.paddingLeft;
        final int y0 = style.borderWidth + style.paddingTop;
        // w and h are the content-area size, since width and height already include the
        // decorations added in layout.
        final int w = width - (x0 + style.borderWidth + style.paddingRight);
        final int h = height - (y0 + style.borderWidth + style.paddingBottom);

        // The empty content is drawn relative to the content area.
        g.translate(x0, y0);

        Box.drawEmptyContent(g, style, w, h);
    }

    protected void paintContent(Graphics g)
    {
        super.paint(g);
    }

    public void print(Graphics g)
    {
        Box.drawBox(g, style, width, height);

        if (children.length == 0) {
            printEmptyContent(g);
        }
        else {
            printContent(g);
        }
    }

    protected void printEmptyContent(Graphics g)
    {
        paintEmptyContent(g);
    }

    protected void printContent(Graphics g)
    {
        super.print(g);
    }
}
