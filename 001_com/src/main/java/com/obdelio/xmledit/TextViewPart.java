package com.obdelio.xmledit;

import com.obdelio.xmledit.view.RectangleList;

import java.awt.Graphics;

/**
 * A gadget implementing this interface represents a text fragment
 * displayed by text view.
 */
public interface TextViewPart extends SubelementViewPart
{
    /**
     * The text view whose text this gadget shows part of.
     */
    TextView getTextView();

    /**
     * Maps a position within this gadget to the corresponding character
     * offset within the text model.
     **/
    int gadgetToModel(int x, int y);

    /**
     * Maps a character offset within the text model to the corresponding
     * location within this gadget. Rectangles may be reported to
     * <code>rectList</code>.
     **/
    int modelToGadget(int base, int bias, RectangleList rectList);

    /**
     * Paints the text displayed by this gadget.
     */
    void paintText(Graphics g);
}
