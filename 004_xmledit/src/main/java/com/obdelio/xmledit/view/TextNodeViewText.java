package com.obdelio.xmledit.view;

import java.awt.Graphics;

/**
 * A gadget which displays characters of a text node; offsets are offsets in the text node.
 */
public interface TextNodeViewText extends TextNodeViewPart
{
    /**
     * Returns the offset of the character boundary nearest to (x, y), in gadget coordinates.
     */
    public int gadgetToModel(int x, int y);

    /**
     * Appends to rectList, in gadget coordinates, the rectangles covering the count characters
     * at offset, or the caret rectangle (width 0) at offset when count is 0. Offsets not displayed
     * by this gadget are skipped.
     *
     * @return the number of rectangles appended
     */
    public int modelToGadget(int offset, int count, RectangleList rectList);

    /**
     * Paints the characters; called after the gadgets and the highlights below text are painted.
     */
    public void paintText(Graphics g);
}
