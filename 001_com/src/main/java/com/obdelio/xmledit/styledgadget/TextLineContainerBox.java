/*
 * Container counterpart of TextLineBox that keeps its baselines in fields instead of computing
 * them. layout shifts each non-negative baseline by the top border and padding after the
 * superclass layout; a negative value stays as it is. refresh and paintRelayout record the size
 * and baselines, lay out again, and repaint in place if nothing moved; otherwise they pass the
 * change up to the parent with damagedSide 0 and damagedLength -1. refresh passes true to
 * relayout, and paintRelayout, which is invoked with a child, passes false.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.Gadget;

abstract public class TextLineContainerBox extends ContainerBox
        implements TextLines {
    protected int firstBaseLine;
    protected int lastBaseLine;

    protected TextLineContainerBox() {
    }

    protected TextLineContainerBox(Style style) {
        super(style);
    }

    public int getFirstBaseLine() {
        return firstBaseLine;
    }

    public int getLastBaseLine() {
        return lastBaseLine;
    }

    public void refresh() {
        int oldWidth = width;
        int oldHeight = height;
        int oldFirstBaseLine = firstBaseLine;
        int oldLastBaseLine = lastBaseLine;

        relayout(true);

        if (width == oldWidth &&
            height == oldHeight &&
            firstBaseLine == oldFirstBaseLine &&
            lastBaseLine == oldLastBaseLine) {
            repaint(0, 0, width, height);
        } else {
            if (parent != null) {
                parent.paintRelayout(this, oldWidth, oldHeight, 0, -1); // recurse
            }
        }
    }

    public void layout(int constrainedWidth, int constrainedHeight,
                       boolean recursive) {
        // The shift runs after the superclass layout so it applies to the values that call leaves.
        // Example: border 1, padding 2 and baseline 13 give 16.
        super.layout(constrainedWidth, constrainedHeight, recursive);

        // Shift known baselines past the top border and padding.
        if (firstBaseLine >= 0)
            firstBaseLine += (style.borderWidth + style.paddingTop);

        if (lastBaseLine >= 0)
            lastBaseLine += (style.borderWidth + style.paddingTop);
    }

    public void paintRelayout(Gadget child, int prevWidth, int prevHeight,
                              int damagedSide, int damagedLength) {
        int oldWidth = width;
        int oldHeight = height;
        int oldFirstBaseLine = firstBaseLine;
        int oldLastBaseLine = lastBaseLine;

        // The child argument and the damage arguments are not read; the whole box is laid out
        // again and compared.
        relayout(false);

        if (width == oldWidth &&
            height == oldHeight &&
            firstBaseLine == oldFirstBaseLine &&
            lastBaseLine == oldLastBaseLine) {
            repaint(0, 0, width, height);
        } else {
            if (parent != null) {
                parent.paintRelayout(this, oldWidth, oldHeight, 0, -1); // recurse
            }
        }
    }
}
