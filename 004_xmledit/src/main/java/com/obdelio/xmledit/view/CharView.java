/*
 * Shows a text node without wrapping and accepts only newline and tab as control characters. With
 * autoLabel set, a processing instruction's target is drawn in a band one line high above the
 * text. layout and paint both call getLabel, so they agree on whether the band exists.
 */
package com.obdelio.xmledit.view;

import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.doc.TextNode;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * Shows a text node as it is: lines end only at '\n'. Used for preformatted text, comments and
 * processing instructions.
 */
public class CharView extends WordView
{
    public static class Settings extends WordView.Settings
    {
        /**
         * When true, the target of a processing instruction is shown above its text.
         */
        public boolean autoLabel = false;

        public Settings()
        {
            font = new Font("Monospaced", Font.PLAIN, 12);
            borderColor = Color.gray;
        }
    }

    public CharView(TextNode text, Settings settings)
    {
        super(text, settings);
    }

    protected boolean wraps()
    {
        return false;
    }

    public boolean acceptsControlChar(char c)
    {
        return c == '\n' || c == '\t';
    }

    private String getLabel()
    {
        // Null unless autoLabel is on and the node is a processing instruction.
        return (((Settings) settings).autoLabel && text instanceof ProcessingInstruction) ?
            ((ProcessingInstruction) text).getTarget() : null;
    }

    public void layout(int constrainedWidth, int constrainedHeight, boolean recursive)
    {
        String label = getLabel();
        FontMetrics fm = getFontMetrics(settings.font);
        // top is set before the inherited layout runs, so that layout sees the band height: one
        // font line, or 0 without a label.
        top = (label == null) ? 0 : fm.getHeight();
        super.layout(constrainedWidth, constrainedHeight, recursive);
        if (label != null) {
            // The label may be wider than the text: with a 60-pixel label and 40-pixel text, the
            // width becomes 61.
            width = Math.max(width, fm.stringWidth(label) + 1);
        }
    }

    public void paint(Graphics g)
    {
        super.paint(g);
        String label = getLabel();
        if (label != null) {
            g.setFont(settings.font);
            // Without a border color, the label takes the text color.
            g.setColor(settings.borderColor == null ? settings.color : settings.borderColor);
            g.drawString(label, 0, g.getFontMetrics().getAscent());
        }
    }
}
