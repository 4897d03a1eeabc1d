/*
 * Abstract gadget that shows a node in brief, with an optional icon and a one-line label supplied
 * by the subclass's getLabel. layout flattens newlines to spaces, cuts long labels and sizes the
 * gadget. paint centers the icon and the text vertically within that height.
 */
package com.obdelio.xmledit.view;

import com.obdelio.xmledit.gadget.Gadget;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;

/**
 * Shows a node in short: an icon followed by the beginning of its content.
 */
public abstract class Outline extends Gadget
{
    public static class Settings
    {
        public Font font = new Font("SansSerif", Font.PLAIN, 12);
        public Color color = Color.gray;
        /**
         * May be null.
         */
        public Image icon;
    }

    /**
     * Longer labels are cut and end with "...".
     */
    protected static final int MAX_LABEL_LENGTH = 40;
    private static final int PAD = 2;

    protected Settings settings;
    /**
     * Empty until the first layout, so an earlier paint draws no text.
     */
    private String label = "";

    protected Outline(Settings settings)
    {
        this.settings = settings;
    }

    /**
     * The content shown after the icon.
     */
    protected abstract String getLabel();

    public void layout(int constrainedWidth, int constrainedHeight, boolean recursive)
    {
        String s = getLabel().replace('\n', ' ');
        // A label of 50 characters becomes its first 40 followed by "...", 43 in all.
        label = (s.length() > MAX_LABEL_LENGTH) ?
            s.substring(0, MAX_LABEL_LENGTH) + "..." : s;
        FontMetrics fm = getFontMetrics(settings.font);
        // The icon takes its own width plus PAD before the text; without an icon, both icon width
        // and height count as 0.
        int iconWidth = (settings.icon == null) ? 0 : settings.icon.getWidth(null) + PAD;
        int iconHeight = (settings.icon == null) ? 0 : settings.icon.getHeight(null);
        width = iconWidth + fm.stringWidth(label) + 2*PAD;
        // The height is set by the taller of the icon and the text line, plus padding above and
        // below.
        height = Math.max(iconHeight, fm.getHeight()) + 2*PAD;
    }

    public void paint(Graphics g)
    {
        int x = PAD;
        if (settings.icon != null) {
            // Centers the icon vertically: height 20 and an icon 16 high put it at y 2.
            g.drawImage(settings.icon, x, (height - settings.icon.getHeight(null))/2, null);
            x += settings.icon.getWidth(null) + PAD;
        }
        g.setFont(settings.font);
        g.setColor(settings.color);
        FontMetrics fm = g.getFontMetrics();
        // Centers the text line: with height 20, font height 15 and ascent 12, the baseline is
        // (20-15)/2 + 12 = 14.
        g.drawString(label, x, (height - fm.getHeight())/2 + fm.getAscent());
    }
}
