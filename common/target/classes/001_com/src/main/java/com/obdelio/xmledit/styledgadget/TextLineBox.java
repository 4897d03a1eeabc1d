package com.obdelio.xmledit.styledgadget;

abstract public class TextLineBox extends Box implements TextLines {
    protected TextLineBox() {
    }

    protected TextLineBox(Style style) {
        super(style);
    }

    /**
     * Baselines are saved before the relayout. A parent must relayout when the baselines move,
     * even if the size stays the same. A plain repaint is enough only when all four values are
     * unchanged.
     */
    public void refresh() {
        int oldWidth = width;
        int oldHeight = height;
        int oldFirstBaseLine = getFirstBaseLine();
        int oldLastBaseLine = getLastBaseLine();

        relayout(true);

        if (width == oldWidth &&
            height == oldHeight &&
            getFirstBaseLine() == oldFirstBaseLine &&
            getLastBaseLine() == oldLastBaseLine) {
            repaint(0, 0, width, height);
        } else {
            if (parent != null) {
                parent.paintRelayout(this, oldWidth, oldHeight, 0, -1); // recurse
            }
        }
    }

    abstract public int getLastBaseLine();

    abstract public int getFirstBaseLine();
}
