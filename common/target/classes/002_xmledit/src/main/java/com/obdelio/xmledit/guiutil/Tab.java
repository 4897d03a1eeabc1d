package com.obdelio.xmledit.guiutil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;

import javax.swing.Icon;

/**
 * The abstract base class of all tabs used by {@link TabbedSplitPane}.
 *
 */
public abstract class Tab
    implements TabConstants
{
    /**
     * None of side, pane, x, y, width or height is assigned in this class. paint and getButtons
     * read them as the tab's current placement and bounds.
     */
    protected Component component;
    protected boolean atStart;
    protected boolean selected;
    protected TabbedSplitPane pane;
    protected int side;
    protected int x, y, width, height;
    
    protected Tab(Component component, boolean atStart)
    {
        this.component = component;
        this.atStart = atStart;
        this.selected = false;
    }

    /**
     * For retrieving the component for which this tab was created.
     *
     * @return the component for which this tab was created.
     */
    public Component getComponent()
    {
        return component;
    }

    /**
     * For stating whether the tab must be logically at the start of the pane's
     * tab group or not.
     *
     * @return true if the tab must be logically at the start of the pane's
     * tab group, false otherwise.
     */
    public boolean isAtStart()
    {
        return atStart;
    }

    /**
     * Only the tab which is selected (displayed) is painted differently.
     *
     * @return true if the tab is selected (displayed), false otherwise.
     */
    public boolean isSelected()
    {
        return selected;
    }

    /**
     * This is documented for implementers of this class. As a regular
     * client of a tab, you won't ever need to call this method.
     */
    public TabbedSplitPane getPane()
    {
        return pane;
    }

    public abstract String getLabel();
    public abstract Icon getIcon();
    public abstract String getToolTip();

    /**
     * Gets the preferred size of the tab.
     *
     * @return the preferred size of the tab.
     */
    public abstract Dimension getIntrinsicSize();
    
    public abstract void paint(Graphics g, 
                               Color fill,
                               Color edge,
                               Color light, Color dark,
                               Color text);

    /*
     * For use by subclasses wishing to have the looks of a simple tab.
     */
    protected void paintSimpleTab(Graphics g,
                                  Color fill,
                                  Color edge,
                                  Color light, Color dark,
                                  Color text)
    {
        // The selected tab gets a flat fill. The others get a gradient from fill to dark. Each
        // fill reaches 2 pixels past one edge: left of x for side 1, above y for 2, right for 3,
        // below for the default. It is inset 2 pixels on another edge.
        if (selected) {
            g.setColor(fill);
            switch (side) {
            case 1:
                g.fillRect(x - 2, y + 2, width + 2, height - 2);
                break;

            case 2:
                g.fillRect(x + 2, y - 2, width - 2, height + 2);
                break;

            case 3:
                g.fillRect(x, y + 2, width + 2, height - 2);
                break;

            default:
                g.fillRect(x + 2, y, width - 2, height + 2);
                break;
            }
        } else {
            float fx0, fy0, fx1, fy1;

            switch (side) {
            case 1:
            case 3:
                // For sides 1 and 3 the gradient runs across the middle half of the width. For
                // width 40 that is x+10 to x+30. Since it is acyclic, the color stays flat beyond
                // those points.
                fx0 = x + width / 4;
                fy0 = y;
                fx1 = x + 3 * width / 4;
                fy1 = y;
                break;

            default:
                fx0 = x;
                fy0 = y + height / 4;
                fx1 = x;
                fy1 = y + 3 * height / 4;
                break;
            }

            Graphics2D g2 = (Graphics2D) g;
            // The paint is restored so the gradient does not carry over into the outline drawn
            // next on the same graphics.
            Paint op = g2.getPaint();
            g2.setPaint(new GradientPaint(fx0, fy0, fill,
                                          fx1, fy1, dark, false));
            switch (side) {
            case 1:
                g2.fillRect(x - 2, y + 2, width + 2, height - 2);
                break;

            case 2:
                g2.fillRect(x + 2, y - 2, width - 2, height + 2);
                break;

            case 3:
                g2.fillRect(x, y + 2, width + 2, height - 2);
                break;

            default:
                g2.fillRect(x + 2, y, width - 2, height + 2);
                break;
            }
            g2.setPaint(op);
        }

        // These are inclusive pixel coordinates. For x=10 and width=40, xx1 is 49.
        int xx0 = x, yy0 = y, xx1 = x + width - 1, yy1 = y + height - 1;

        g.setColor(edge);
        switch (side) {
        case 1:
            // Only three sides are outlined, and the open side is the one the fill extends past.
            // The lines reach one pixel beyond the tab on that side.
            g.drawLine(xx0 - 1, yy0, xx1, yy0);
            g.drawLine(xx1, yy0, xx1, yy1);
            g.drawLine(xx1, yy1, xx0 - 1, yy1);
            break;

        case 2:
            g.drawLine(xx0, yy0 - 1, xx0, yy1);
            g.drawLine(xx0, yy1, xx1, yy1);
            g.drawLine(xx1, yy1, xx1, yy0 - 1);
            break;

        case 3:
            g.drawLine(xx1 + 1, yy0, xx0, yy0);
            g.drawLine(xx0, yy0, xx0, yy1);
            g.drawLine(xx0, yy1, xx1 + 1, yy1);
            break;

        default:
            g.drawLine(xx0, yy1 + 1, xx0, yy0);
            g.drawLine(xx0, yy0, xx1, yy0);
            g.drawLine(xx1, yy0, xx1, yy1 + 1);
            break;
        }

        // The bevel lines are drawn one pixel inside the outline. On the open side they reach 2
        // pixels further, matching the fill.
        xx0++;
        yy0++;
        xx1--;
        yy1--;

        g.setColor(dark);
        switch (side) {
        case 1:
            g.drawLine(xx1, yy0, xx1, yy1);
            g.drawLine(xx1, yy1, xx0 - 2, yy1);
            break;

        case 2:
            g.drawLine(xx0, yy1, xx1, yy1);
            g.drawLine(xx1, yy1, xx1, yy0 - 2);
            break;

        case 3:
            g.drawLine(xx0, yy1, xx1 + 2, yy1);
            break;

        default:
            g.drawLine(xx1, yy0, xx1, yy1 + 2);
            break;
        }
            
        g.setColor(light);
        switch (side) {
        case 1:
            g.drawLine(xx0 - 2, yy0, xx1, yy0);
            break;

        case 2:
            g.drawLine(xx0, yy0 - 2, xx0, yy1);
            break;

        case 3:
            g.drawLine(xx1 + 2, yy0, xx0, yy0);
            g.drawLine(xx0, yy0, xx0, yy1);
            break;

        default:
            g.drawLine(xx0, yy1 + 2, xx0, yy0);
            g.drawLine(xx0, yy0, xx1, yy0);
            break;
        }
    }

    public String toString()
    {
        StringBuffer s = new StringBuffer();

        s.append(getClass().getName());
        s.append('[');
        s.append("atStart=");
        s.append(atStart);
        s.append(",selected=");
        s.append(selected);
        s.append(",side=");
        s.append(side);
        s.append(",x=");
        s.append(x);
        s.append(",y=");
        s.append(y);
        s.append(",width=");
        s.append(width);
        s.append(",height=");
        s.append(height);
        s.append(",component=");
        s.append(component);
        s.append(']');

        return s.toString();
    }

    /**
     * This is documented for implementers of this class. As a regular
     * client of a tab, you won't ever need to call this method.
     */
    public Rectangle[] getButtons()
    {
        // The base tab has no buttons.
        return null;
    }

    /*
     * If clicked tab is not selected then query the parent
     * TabbedSplitPane to select it.
     */
    /**
     * This is documented for implementers of this class. As a regular
     * client of a tab, you won't ever need to call this method.
     */
    public void tabClicked(int buttonId)
    {
        // A click on an already selected tab does nothing here. TearOffTab overrides this to act
        // on button 0.
        if (!selected) {
            pane.selectTab(this);
        }
    }
}
