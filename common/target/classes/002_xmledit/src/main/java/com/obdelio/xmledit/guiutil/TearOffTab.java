package com.obdelio.xmledit.guiutil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.Icon;

/**
 * A tab (extension of {@link Tab}) of the look "tear-off sheet of a note."
 *
 *<p>
 *
 * A tear-off tab is composed of a label near which text is drawn and/or
 * of an icon which is drawn before the label.
 *</p>
 *
 *<p>
 *
 * The label of a tear-off tab may be visible only when that tab is selected
 * (displayed). This feature is enabled or disabled when calling
 * {@link #setHidingLabelUnlessSelected}.
 *</p>
 *
 *<p>
 *
 * Even when the tab is vertical, its icon can be rotated so as to be always
 * vertically oriented (along with its label). This feature is enabled or
 * disabled when calling {@link #setRotatingIcon}.
 *</p>
 *
 */
public class TearOffTab extends Tab
{
    protected String label;
    protected Icon icon;

    protected boolean hideLabelUnlessSelected;
    protected boolean rotateIcon;

    /**
     * There is one rectangle per button, and an array index is the buttonId later passed to
     * tabClicked. getButtons recomputes them from the current bounds on every call.
     */
    protected Rectangle[] buttons;

    protected static final int ICON_GAP = 4;
    protected static final int LABEL_MARGIN_WIDTH = 4;
    protected static final int LABEL_MARGIN_HEIGHT = 4;
    protected static final int TEAR_OFF_THICKNESS = 3;

    /**
     * Creates a tear-off tab supporting labels and/or icons.
     * This tab always shows its label and rotates its
     * icon when vertically oriented.
     *
     * @param label the tab's label.
     * @param icon the tab's icon, possibly null.
     * @param component the component for which this tab was created.
     * @param atStart true if this tab must be logically be at the start
     * of the pane's tab group.
     *
     * @see #setHidingLabelUnlessSelected
     * @see #setRotatingIcon
     */
    public TearOffTab(String label, 
                      Icon icon, 
                      Component component,
                      boolean atStart)
    {
        // Defaults: the label is always shown and the icon turns with the tab.
        this(label,
             icon,
             component,
             atStart,
             false,
             true);
    }

    /**
     * Creates a tear-off tab supporting labels and/or icons.
     *
     * @param label the tab's label.
     * @param icon the tab's icon, possibly null.
     * @param component the component for which this tab was created.
     * @param atStart true if this tab must be logically be at the start
     * of the pane's tab group.
     * @param hideLabelUnlessSelected true if the tab must show its label only
     * when selected (displayed).
     * @param rotateIcon true if the tab's icon must be rotated so as to
     * always be vertically oriented when the tab is vertical.
     *
     * @see #setHidingLabelUnlessSelected
     * @see #setRotatingIcon
     */
    public TearOffTab(String label,
                      Icon icon,
                      Component component,
                      boolean atStart,
                      boolean hideLabelUnlessSelected,
                      boolean rotateIcon)
    {
        // One button, the tear-off strip at index 0.
        this(label,
             icon,
             component,
             atStart,
             hideLabelUnlessSelected,
             rotateIcon,
             1);
    }

    protected TearOffTab(String label,
                         Icon icon,
                         Component component,
                         boolean atStart,
                         boolean hideLabelUnlessSelected, 
                         boolean rotateIcon,
                         int nbuttons)
    {
        super(component, atStart);
            
        this.label = label;
        this.icon = icon;
        
        this.hideLabelUnlessSelected = hideLabelUnlessSelected;
        this.rotateIcon = rotateIcon;

        // nbuttons must be at least 1, because getButtons(Rectangle[]) always writes buttons[0].
        buttons = new Rectangle[nbuttons];
        for (int i = 0; i < nbuttons; ++i) {
            buttons[i] = new Rectangle();
        }
    }

    /**
     * For changing whether the tab must show its label only when selected
     * (displayed) or not. <b>Careful!</b> Changing this does not cause the
     * tab to be repainted, if that's what you want, call
     * {@link TabbedSplitPane#repaint} on the pane returned by
     * {@link #getPane}.
     *
     * @param hideLabelUnlessSelected true if the tab must show its label
     * only when selected (displayed).
     */
    public void setHidingLabelUnlessSelected(boolean hideLabelUnlessSelected)
    {
        this.hideLabelUnlessSelected = hideLabelUnlessSelected;
    }
    
    /**
     * Determines whether the tab shows its label when selected (displayed)
     * or not.
     *
     * @return true if the tab shows its label when selected (displayed),
     * false otherwise.
     */
    public boolean isHidingLabelUnlessSelected()
    {
        return hideLabelUnlessSelected;
    }

    /**
     * For changing whether the tab's icon must be rotated so as to be
     * vertically oriented when the tab is vertical or not. <b>Careful!</b>
     * Changing this does not cause the tab to be repainted, if that's what
     * you want, call {@link TabbedSplitPane#repaint} on the pane returned by
     * {@link #getPane}.
     *
     * @param rotateIcon true if the tab's icon must be vertically oriented
     * when the tab is vertical.
     */
    public void setRotatingIcon(boolean rotateIcon)
    {
        this.rotateIcon = rotateIcon;
    }

    /**
     * Determines whether the tab's icon is vertically oriented when
     * the tab is vertical or not.
     *
     * @return true if the tab's icon is vertically oriented when
     * the tab is vertical, false otherwise.
     */
    public boolean isRotatingIcon()
    {
        return rotateIcon;
    }

    public String getLabel()
    {
        return label;
    }

    public Icon getIcon()
    {
        return icon;
    }

    /*
     * Return null if tab shows its label, label otherwise.
     */
    public String getToolTip()
    {
        // A tooltip is returned only while the label is hidden.
        return showLabel() ? null : label;
    }

    protected boolean showLabel()
    {
        // Without an icon the label is always shown, so a tab is never blank.
        if (icon == null || !hideLabelUnlessSelected) {
            return true;
        } else {
            return selected;
        }
    }

    public Dimension getIntrinsicSize()
    {
        boolean showLabel = showLabel();

        // pane must already be set, since its font determines the size.
        FontMetrics metrics = pane.getFontMetrics(pane.getFont());

        // Sides 1 and 3 are vertical. The size is computed as if horizontal and then swapped.
        boolean vertical = false;
        switch (side) {
        case 1:
        case 3:
            vertical = true;
            break;
        }

        int iconWidth = 0, iconHeight = 0;
        if (icon != null) {
            iconWidth = icon.getIconWidth();
            iconHeight = icon.getIconHeight();

            // An unrotated icon on a vertical tab keeps its own orientation, so its dimensions are
            // pre-swapped to cancel the final swap.
            if (vertical && !rotateIcon) {
                int tmp = iconWidth;
                iconWidth = iconHeight;
                iconHeight = tmp;
            }
        }

        // Example: a 16x16 icon with a 50-pixel label and ascent+descent 15 on a horizontal tab. w
        // = 8+16+4+50 = 78. h = 16+8 = 24, plus 3 when selected (27) or 1 otherwise (25).
        int w = 2 * LABEL_MARGIN_WIDTH; 
        if (icon != null) {
            w += iconWidth + ICON_GAP;
        }
        if (showLabel) {
            w += getLabelWidth(metrics);
        }

        int h = Math.max(getLabelHeight(metrics), iconHeight); 
        h += 2 * LABEL_MARGIN_HEIGHT;
        if (selected) {
            h += TEAR_OFF_THICKNESS;
        } else {
            ++h;
        }

        if (vertical) {
            int tmp = w;
            w = h;
            h = tmp;
        }

        return new Dimension(w, h);
    }

    protected int getLabelWidth(FontMetrics metrics)
    {
        return metrics.stringWidth(label);
    }

    protected int getLabelHeight(FontMetrics metrics)
    {
        return metrics.getAscent() + metrics.getDescent();
    }

    public void paint(Graphics g,
                      Color fill,
                      Color edge,
                      Color light, Color dark,
                      Color text)
    {
        paintSimpleTab(g,
                       fill,
                       edge,
                       light, dark,
                       text);
        
        // The stripe is drawn only on the selected tab, along the same edge that getButtons makes
        // the tear-off button. It stops TEAR_OFF_THICKNESS short of both ends.
        if (selected) {
            int x1 = x + width - 1;
            int y1 = y + height - 1;
            
            g.setColor(fill);
            switch (side) {
            case 1:
                paintTearOff(g, x, y + TEAR_OFF_THICKNESS,
                             x, y1 - TEAR_OFF_THICKNESS);
                break;
                    
            case 2:
                paintTearOff(g, x + TEAR_OFF_THICKNESS, y,
                             x1 - TEAR_OFF_THICKNESS, y);
                break;
                    
            case 3:
                paintTearOff(g, x1 - TEAR_OFF_THICKNESS,
                             y + TEAR_OFF_THICKNESS,
                             x1 - TEAR_OFF_THICKNESS,
                             y1 - TEAR_OFF_THICKNESS);
                break;
                    
            default:
                paintTearOff(g, x + TEAR_OFF_THICKNESS,
                             y1 - TEAR_OFF_THICKNESS,
                             x1 - TEAR_OFF_THICKNESS,
                             y1 - TEAR_OFF_THICKNESS);
                break;
            }
        }

        int tx, ty;

        Graphics2D g2;
        // True when the icon of a vertical tab is painted unrotated, directly
        // on g.
        boolean direct = false;
        switch (side) {
        case 1:
            // Vertical tabs draw the label in a rotated copy of g with its origin at a tab corner,
            // so tx and ty are local and omit x and y. Side 1 turns +90° about the top-right
            // corner, and side 3 turns -90° about the bottom-left.
            g2 = (Graphics2D) g.create();
            g2.translate(x + width - 1, y);
            g2.rotate(Math.PI / 2);
            direct = !rotateIcon;
            tx = LABEL_MARGIN_WIDTH;
            ty = LABEL_MARGIN_HEIGHT;
            break;

        case 2:
            g2 = (Graphics2D) g;
            tx = x + LABEL_MARGIN_WIDTH;
            ty = y + LABEL_MARGIN_HEIGHT;
            // Only side 2 has the extra height reserved by getIntrinsicSize before the content, so
            // only there is the content shifted past it.
            if (selected) {
                ty += TEAR_OFF_THICKNESS;
            } else {
                ++ty;
            }
            break;

        case 3:
            g2 = (Graphics2D) g.create();
            g2.translate(x, y + height - 1);
            g2.rotate(-Math.PI / 2);
            direct = !rotateIcon;
            tx = LABEL_MARGIN_WIDTH;
            ty = LABEL_MARGIN_HEIGHT;
            break;

        default:
            g2 = (Graphics2D) g;
            tx = x + LABEL_MARGIN_WIDTH;
            ty = y + LABEL_MARGIN_HEIGHT;
            break;
        }
        
        boolean showLabel = showLabel();
        Font font = pane.getFont();
        FontMetrics metrics = pane.getFontMetrics(font);

        int iconWidth = 0, iconHeight = 0;
        if (icon != null) {
            iconWidth = icon.getIconWidth();
            iconHeight = icon.getIconHeight();

            // A direct icon is painted unrotated on g. In the rotated frame its width and height
            // therefore trade places.
            if (direct) {
                int tmp = iconWidth;
                iconWidth = iconHeight;
                iconHeight = tmp;
            }
        }

        int labelHeight = getLabelHeight(metrics);
        int h = Math.max(labelHeight, iconHeight);

        if (icon != null) {
            if (direct) {
                // On side 1 the label runs from the top down. The icon sits at the top, centered
                // across h, and the label starts after it. On side 3 the label starts from the
                // other end, so tx is not advanced.
                if (side == 1) {
                    icon.paintIcon(pane, g,
                        x + width - LABEL_MARGIN_WIDTH - iconHeight - 
                        (h - iconHeight) / 2,
                        y + LABEL_MARGIN_HEIGHT);
                    tx += iconWidth + ICON_GAP;
                } else {
                    icon.paintIcon(pane, g,
                            x + LABEL_MARGIN_WIDTH + (h - iconHeight) / 2,
                            y + LABEL_MARGIN_HEIGHT);
                }
            } else {
                icon.paintIcon(pane, g2, tx, ty + (h - iconHeight) / 2);
                tx += iconWidth + ICON_GAP;
            }
        }
        
        if (showLabel) {
            paintLabel(g2, tx, ty, h, font, metrics, text);
        }

        // Only the rotated copies are disposed. The caller's g must stay usable.
        if (g2 != g) {
            g2.dispose();
        }
    }

    protected void paintLabel(Graphics g,
                              int tx, int ty,
                              int h,
                              Font font, FontMetrics metrics,
                              Color text)
    {
        int ascent = metrics.getAscent();
        int labelHeight = ascent + metrics.getDescent();

        g.setFont(font);
        g.setColor(text);
        // The baseline centers the text in h. For h=16, ascent 12 and descent 3, it is at ty+0+12.
        g.drawString(label, tx, ty + (h - labelHeight) / 2 + ascent);
    }
    
    protected void paintTearOff(Graphics g, int x0, int y0, int x1, int y1)
    {
        // The copy keeps clipRect from narrowing the caller's graphics.
        g = g.create();

        boolean draw = true;

        if (x0 == x1) {
            // The clip cuts the last dash at the end point. The stripe alternates 6-pixel dashes
            // and 3-pixel gaps, repeating every 9 pixels.
            g.clipRect(x0, y0, TEAR_OFF_THICKNESS + 1, y1 - y0 + 1);
            while (y0 < y1) {
                if (draw) {
                    g.draw3DRect(x0, y0, TEAR_OFF_THICKNESS - 1,
                                 2 * TEAR_OFF_THICKNESS - 1,
                                 false);
                    y0 += 2 * TEAR_OFF_THICKNESS;
                } else {
                    y0 += TEAR_OFF_THICKNESS;
                }
                draw = !draw;
            }
        } else {
            g.clipRect(x0, y0, x1 - x0 + 1, TEAR_OFF_THICKNESS + 1);
            while (x0 < x1) {
                if (draw) {
                    g.draw3DRect(x0, y0, 
                                 2 * TEAR_OFF_THICKNESS - 1,
                                 TEAR_OFF_THICKNESS - 1,
                                 false);
                    x0 += 2 * TEAR_OFF_THICKNESS;
                } else {
                    x0 += TEAR_OFF_THICKNESS;
                }
                draw = !draw;
            }
        }

        g.dispose();
    }

    public Rectangle[] getButtons()
    {
        getButtons(buttons);
        return buttons;
    }

    /*
     * Called by TearOffTab.getButtons and possibly by subclasses
     * overriding it. Sets the dimension of the only button. 
     */
    protected void getButtons(Rectangle[] buttons)
    {
        // For tearing off.
        Rectangle button = buttons[0];

        // The button is a TEAR_OFF_THICKNESS+2 (5) pixel strip spanning the tab along the stripe's
        // edge.
        switch (side) {
        case 1:
            button.width = TEAR_OFF_THICKNESS + 2;
            button.height = height;
            button.x = x;
            button.y = y;
            break;

        case 2:
            button.width = width;
            button.height = TEAR_OFF_THICKNESS + 2;
            button.x = x;
            button.y = y;
            break;
                    
        case 3:
            button.width = TEAR_OFF_THICKNESS + 2;
            button.height = height;
            button.x = x + width - button.width;
            button.y = y;
            break;
                    
        default:
            button.width = width;
            button.height = TEAR_OFF_THICKNESS + 2;
            button.x = x;
            button.y = y + height - button.height;
            break;
        }                    
    }

    public void tabClicked(int buttonId)
    {
        // A click only selects an unselected tab. Only button 0 of a selected tab calls moveTab,
        // with atStart inverted.
        if (!selected) {
            pane.selectTab(this);
        } else {
            switch (buttonId) {
            case 0:
                // For tearing off.
                pane.moveTab(this, !atStart);
                break;
            }
        }
    }
}
