package com.obdelio.xmledit.guiutil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Icon;

/**
 * Base class for a tab of a TabbedSplitPane. Tab itself never assigns pane, side, x, y, width or
 * height. They must be set before painting or before a mouse press.
 */
public abstract class Tab implements TabConstants, MouseListener
{
    public Component getComponent() { return component; }

    public boolean isAtStart() { return atStart; }

    public boolean isSelected() { return selected; }

    public TabbedSplitPane getPane() { return pane; }    

    public abstract String getLabel();
    
    public abstract Icon getIcon();

    public abstract String getToolTip();

    /** Return the intrinsic size of this tab. This size must be big enough 
	for our tab to be displayed entirely. */
    public abstract Dimension getIntrinsicSize();

    /** Paint this tab.
	@param g graphics context. 
	@param background as defined by the L&F. 
	@param outline color to be used for drawing the outer edges.
	@param highlight color to be used for drawing the top and left edges.
	It is typically lighter than <code>background</code>.
	@param shadow color to be used for drawing the bottom and right edges.
	It is typically darker than <code>background</code>.
	@param text color to be used for drawing label.
	It is typically black. */
    public abstract void paint(Graphics g, 
	Color background, Color outline, Color highlight, Color shadow,
	Color text);

    protected Tab(Component component, boolean atStart)
    {
        this.component = component;
        this.atStart = atStart;
        this.selected = false;
    }

    protected Component component;

    protected boolean atStart;

    protected boolean selected;

    protected TabbedSplitPane pane; // back reference

    /**
     * One of the TabConstants values. Painting treats any other value as TOP.
     */
    protected int side;

    protected int x, y, width, height;

    /**
     * Draws fill, then outline, then shadow, then highlight. Each step overwrites pixels from the
     * earlier ones, so the order matters.
     */
    protected void paintSimpleTab(Graphics g, 
	Color background, Color outline, Color highlight, Color shadow,
	Color text)
    {
        Color fill;
	if(selected) {
	    fill = background;
	} else {
	    // Unselected tabs are filled with a mix of background and shadow.
	    Color.RGBtoHSB(background.getRed(), background.getGreen(),
		background.getBlue(), hsb1);
	    Color.RGBtoHSB(shadow.getRed(), shadow.getGreen(),
		shadow.getBlue(), hsb2);
	    // All three components end up midway between background and shadow. Example: brightness
	    // 0.8 and 0.4 give 0.4 + 0.2 = 0.6.
	    hsb1[0] = (hsb1[0] + hsb2[0]) / 2f; // hue tends to shadow
	    hsb1[1] = (hsb1[1] + hsb2[1]) / 2f; // saturation tends to shadow
	    hsb1[2] = hsb2[2] + ((hsb1[2] - hsb2[2]) / 2f); // brightness
	    fill = Color.getHSBColor(hsb1[0], hsb1[1], hsb1[2]);
	}

	g.setColor(fill);
	// The fill runs 2 px past the edge facing the component so the tab merges with it. It leaves 2
	// px on the opposite edge for the outline and the highlight.
	switch(side) {
	case RIGHT:
	    g.fillRect(x - 2, y + 2, width + 2, height - 2);
	    break;
		
	case BOTTOM:
	    g.fillRect(x + 2, y - 2, width - 2, height + 2);
	    break;

	case LEFT:
	    g.fillRect(x, y + 2, width + 2, height - 2);
	    break;
		
	case TOP:
	default:
	    g.fillRect(x + 2, y, width - 2, height + 2);
	    break;
	}

	// Edges ... follow fill.

	int x1 = x, y1 = y, x2 = x + width - 1, y2 = y + height - 1;

	g.setColor(outline);
	// The outline leaves open the edge facing the component and runs 1 px past it.
	switch(side) {
	case RIGHT:
	    g.drawLine(x1 - 1, y1, x2, y1);
	    g.drawLine(x2, y1, x2, y2);
	    g.drawLine(x2, y2, x1 - 1, y2);
	    break;

	case BOTTOM:
	    g.drawLine(x1, y1 - 1, x1, y2);
	    g.drawLine(x1, y2, x2, y2);
	    g.drawLine(x2, y2, x2, y1 - 1);
	    break;

	case LEFT:
	    g.drawLine(x2 + 1, y1, x1, y1);
	    g.drawLine(x1, y1, x1, y2);
	    g.drawLine(x1, y2, x2 + 1, y2);
	    break;

	case TOP:
	default:
	    g.drawLine(x1, y2 + 1, x1, y1);
	    g.drawLine(x1, y1, x2, y1);
	    g.drawLine(x2, y1, x2, y2 + 1);
	    break;
	}

	// Shadow and highlight are drawn one pixel inside the outline.
	x1++;
	y1++;
	x2--;
	y2--;

	g.setColor(shadow);
	switch(side) {
	case RIGHT:
	    g.drawLine(x2, y1, x2, y2);
	    g.drawLine(x2, y2, x1 - 2, y2);
	    break;

	case BOTTOM:
	    g.drawLine(x1, y2, x2, y2);
	    g.drawLine(x2, y2, x2, y1 - 2);
	    break;

	case LEFT:
	    g.drawLine(x1, y2, x2 + 2, y2);
	    break;

	case TOP:
	default:
	    g.drawLine(x2, y1, x2, y2 + 2);
	    break;
	}

	// Highlight must be drawn after shadow. This is ok for concave
	// tabs.

	g.setColor(highlight);
	switch(side) {
	case RIGHT:
	    g.drawLine(x1 - 2, y1, x2, y1);
	    break;

	case BOTTOM:
	    g.drawLine(x1, y1 - 2, x1, y2);
	    break;

	case LEFT:
	    g.drawLine(x2 + 2, y1, x1, y1);
	    g.drawLine(x1, y1, x1, y2);
	    break;

	case TOP:
	default:
	    g.drawLine(x1, y2 + 2, x1, y1);
	    g.drawLine(x1, y1, x2, y1);
	    break;
	}
    }

    public String toString()
    {
	StringBuffer buf = new StringBuffer();
	buf.append(this.getClass().getName());
	buf.append("[atStart=");
	buf.append(atStart);
	buf.append(",selected=");
	buf.append(selected);
	buf.append(",side=");
	buf.append(side);
	buf.append(",x=");
	buf.append(x);
	buf.append(",y=");
	buf.append(y);
	buf.append(",width=");
	buf.append(width);
	buf.append(",height=");
	buf.append(height);
	buf.append(",component=");
	buf.append(component);
	buf.append(']');

	return buf.toString();
    }

    // MouseListener ///////////////////////////////////////////////////////

    public void mousePressed(MouseEvent ev)
    {
    	// A press on an unselected tab asks the pane to select it. A press on the selected tab
    	// does nothing here.
    	if(!selected) {
            pane.selectTab(this);
	}
    }

    public void mouseEntered(MouseEvent ev)
    {
	// do nothing
    }

    public void mouseExited(MouseEvent ev)
    {
	// do nothing
    }

    public void mouseReleased(MouseEvent ev)
    {
	// do nothing
    }

    public void mouseClicked(MouseEvent ev)
    {
	// do nothing
    }

    ///////////////////////////////////////////////////////////////////////
    // private

    private static float[] hsb1 = new float[3];
    private static float[] hsb2 = new float[3];
}
