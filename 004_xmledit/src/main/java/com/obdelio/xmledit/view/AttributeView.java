/*
 * Lays out and paints an element's attributes as a two-column table. layout reads the attributes,
 * caches their formatted names and values and the width of the name column, and sets the gadget's
 * size. paint draws only from those caches, so it shows what the last layout saw. Names are drawn
 * in the settings color and values in black.
 */
package com.obdelio.xmledit.view;

import com.obdelio.xmledit.doc.Attribute;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.gadget.Gadget;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * Shows the attributes of an element as a table of names and values, inside the element's
 * {@link TreeView}.
 */
public class AttributeView extends Gadget implements NodeViewPart
{
    public static class Settings
    {
        public Font font = new Font("SansSerif", Font.PLAIN, 12);
        public Color color = new Color(0, 0, 128);
    }

    private static final int PAD = 2;

    private Element element;
    private Settings settings;
    private String[] names = new String[0];
    /**
     * values starts out sharing the empty names array, so a paint before the first layout draws no
     * rows; afterwards both arrays always have the same length.
     */
    private String[] values = names;
    /**
     * Width of the name column with its padding, which is also the x at which the values are
     * drawn.
     */
    private int nameWidth;

    public AttributeView(Element element, Settings settings)
    {
        this.element = element;
        this.settings = settings;
    }

    /**
     * The view of the element.
     */
    public NodeView getView()
    {
        // Throws ClassCastException if the parent gadget is not a NodeView.
        return (NodeView) parent;
    }

    public void layout(int constrainedWidth, int constrainedHeight, boolean recursive)
    {
        Attribute[] attributes = element.getAllAttributes();
        FontMetrics fm = getFontMetrics(settings.font);
        names = new String[attributes.length];
        values = new String[attributes.length];
        nameWidth = 0;
        int valueWidth = 0;
        for (int i = 0; i < attributes.length; ++i) {
            names[i] = attributes[i].name.format(false, element);
            values[i] = attributes[i].value;
            // Each name gets 4*PAD of room after it, so a name 30 pixels wide makes the column at
            // least 38 wide.
            nameWidth = Math.max(nameWidth, fm.stringWidth(names[i]) + 4*PAD);
            valueWidth = Math.max(valueWidth, fm.stringWidth(values[i]));
        }
        // With a 38-pixel name column, a widest value of 50 and 3 attributes at a font height of
        // 15, the size is 92 by 49.
        width = nameWidth + valueWidth + 2*PAD;
        height = attributes.length*fm.getHeight() + 2*PAD;
    }

    public void paint(Graphics g)
    {
        g.setFont(settings.font);
        FontMetrics fm = g.getFontMetrics();
        // The first baseline lies one ascent below the top padding, and each row is one font
        // height lower.
        int y = PAD + fm.getAscent();
        for (int i = 0; i < names.length; ++i, y += fm.getHeight()) {
            g.setColor(settings.color);
            g.drawString(names[i], PAD, y);
            g.setColor(Color.black);
            g.drawString(values[i], PAD + nameWidth, y);
        }
    }
}
