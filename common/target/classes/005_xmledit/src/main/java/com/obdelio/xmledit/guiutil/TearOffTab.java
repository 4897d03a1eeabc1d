package com.obdelio.xmledit.guiutil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;

import javax.swing.Icon;

/**
 * When selected, this tab shows a dashed tear-off handle. Pressing the handle asks the pane to
 * move the tab to the opposite end (!atStart).
 */
public class TearOffTab extends Tab
{
    public TearOffTab(String label, Icon icon, Component component, 
        boolean atStart)
    {
	this(label, icon, component, atStart, false, true);
    }

    public TearOffTab(String label, Icon icon, Component component, 
        boolean atStart, boolean hideLabelUnlessSelected, boolean rotateIcon)
    {
        super(component, atStart);
        this.label = label;
        this.icon = icon;
	this.hideLabelUnlessSelected = hideLabelUnlessSelected;
        this.rotateIcon = rotateIcon;
    }

    /** You may prefer to set the tooltip to the value of the label. In which
	case, passing true is a good idea. */
    public void setHidingLabelUnlessSelected(boolean v)
    {
	hideLabelUnlessSelected = v;
    }

    public boolean isHidingLabelUnlessSelected() 
    {
	return hideLabelUnlessSelected; 
    }

    public void setRotatingIcon(boolean v) { rotateIcon = v; }

    public boolean isRotatingIcon() { return rotateIcon; }

    public String getLabel() { return label; }

    public Icon getIcon() { return icon; }

    /**
     * The label becomes the tooltip only while the label is hidden.
     */
    public String getToolTip() 
    {
	return showLabel() ? null : label;
    }

    /** The label is shown if no icon is specified or
	<code>hideLabelUnlessSelected</code> is false or the tab is
	selected. */
    protected boolean showLabel()
    {
	if(icon == null || !hideLabelUnlessSelected) {
	    return true;
	} else {
	    return selected;
	}
    }

    // Insets ...
    protected static final int ICON_GAP = 4; // pixels
    protected static final int LABEL_MARGIN_WIDTH  = 4; // pixels
    protected static final int LABEL_MARGIN_HEIGHT = 4; // pixels

    protected static final int TEAR_OFF_THICKNESS  = 3; // pixels

    /**
     * The size is computed as for a horizontal tab, then swapped for LEFT and RIGHT. pane must be
     * set. Example: 16x16 icon, label 40 px wide and 15 px high, selected: w = 8+16+4+40 = 68, h =
     * 16+8+3 = 27. On LEFT the result is 27x68.
     */
    public Dimension getIntrinsicSize()
    {
	boolean showLabel = showLabel();

	FontMetrics fm = pane.getFontMetrics(pane.getFont());

        // Tabs on the right or left side are rotated.

	boolean vertical;
	switch(side) {
	case RIGHT:
	case LEFT:
	    vertical = true;
	    break;

	case TOP:
	case BOTTOM:
	default:
	    vertical = false;
	    break;
	}

	int iconW = 0, iconH = 0;
	if(icon != null) {
	    iconW = icon.getIconWidth();
	    iconH = icon.getIconHeight();

	    // An unrotated icon on a vertical tab is swapped in advance, so the final swap restores
	    // its own orientation.
	    if(vertical && !rotateIcon) {
		int tmp = iconW;
		iconW = iconH;
		iconH = tmp;
	    }
	}

	int w = 2*LABEL_MARGIN_WIDTH;
	if(icon != null) {
	    w += iconW + ICON_GAP;
	}
	if(showLabel) {
	    w += getLabelWidth(fm);
	}

	// The extra height matches the label offset in paint: the handle thickness when selected,
	// otherwise 1 px.
	int h = Math.max(getLabelHeight(fm), iconH);
	h += 2*LABEL_MARGIN_HEIGHT;
        if(selected) {
            h += TEAR_OFF_THICKNESS;
        } else {
            // For a prettier look ;-)
            h++;
        }
	
	int tmp;
	if(vertical) {
	    tmp = w;
	    w = h;
	    h = tmp;
	}

	return new Dimension(w, h);
    }

    protected int getLabelWidth(FontMetrics fm)
    {
	return fm.stringWidth(label);
    }

    protected int getLabelHeight(FontMetrics fm)
    {
	return fm.getAscent() + fm.getDescent();
    }

    public void paint(Graphics g, 
	Color background, Color outline, Color highlight, Color shadow,
	Color text)
    {
	paintSimpleTab(g, background, outline, highlight, shadow, text);

        // The handle is inset by TEAR_OFF_THICKNESS at both ends. It lies along the edge that
        // insideTearOff tests.
        if(selected) { // tear-off handle!
	    int right = x + width - 1;
	    int bottom = y + height - 1;

	    g.setColor(background);

	    switch(side) {
	    case RIGHT:
		paintTearOff(g, x, y + TEAR_OFF_THICKNESS,
		    x, bottom - TEAR_OFF_THICKNESS);
		break;

	    case BOTTOM:
		paintTearOff(g, x + TEAR_OFF_THICKNESS, y,
		    right - TEAR_OFF_THICKNESS, y);
		break;

	    case LEFT:
		paintTearOff(g, 
		    right - TEAR_OFF_THICKNESS, y + TEAR_OFF_THICKNESS,
		    right - TEAR_OFF_THICKNESS, bottom - TEAR_OFF_THICKNESS);
		break;

	    case TOP:
	    default:
		paintTearOff(g,
		    x + TEAR_OFF_THICKNESS, bottom - TEAR_OFF_THICKNESS,
		    right - TEAR_OFF_THICKNESS, bottom - TEAR_OFF_THICKNESS);
		break;
	    }
	}
	
	Graphics2D g2d;
	int labelLeft, labelTop;
	boolean needIconOrientation;

	// LEFT and RIGHT paint into a rotated copy of g, so the rotation never leaks to the caller.
	// Inside the copy, coordinates are relative to the tab with the margins swapped. RIGHT text
	// reads top to bottom, and LEFT text reads bottom to top.
	switch(side) {
	case RIGHT:
	    g2d = (Graphics2D)(g.create());
	    g2d.translate(x + width - 1, y);
	    g2d.rotate(Math.PI/2);

	    labelLeft = LABEL_MARGIN_HEIGHT;
	    labelTop = LABEL_MARGIN_WIDTH;
	    needIconOrientation = !rotateIcon;
	    break;

	case BOTTOM:
	    g2d = (Graphics2D)g;

	    labelLeft = x + LABEL_MARGIN_WIDTH;
	    labelTop = y + LABEL_MARGIN_HEIGHT;
	    // On BOTTOM the handle is at the top, so the label moves down by the same extra height
	    // that getIntrinsicSize adds.
	    if(selected) {
		labelTop += TEAR_OFF_THICKNESS;
	    } else {
		// For a prettier look ;-)
		labelTop++;
	    }
	    needIconOrientation = false;
	    break;

	case LEFT:
	    g2d = (Graphics2D)(g.create());
	    g2d.translate(x, y + height - 1);
	    g2d.rotate(-Math.PI/2);

	    labelLeft = LABEL_MARGIN_HEIGHT;
	    labelTop = LABEL_MARGIN_WIDTH;
	    needIconOrientation = !rotateIcon;
	    break;

	case TOP:
	default:
	    g2d = (Graphics2D)g;

	    labelLeft = x + LABEL_MARGIN_WIDTH;
	    labelTop = y + LABEL_MARGIN_HEIGHT;
	    needIconOrientation = false;
	    break;
	}

	boolean showLabel = showLabel();

	Font font = pane.getFont();
	FontMetrics fm = pane.getFontMetrics(font);

        int iconW = 0, iconH = 0;
	if(icon != null) {
	    iconW = icon.getIconWidth();
	    iconH = icon.getIconHeight();

	    if(needIconOrientation) {
		int tmp = iconW;
		iconW = iconH;
		iconH = tmp;
	    }
	}

        int labelH = getLabelHeight(fm);
	int h = Math.max(labelH, iconH);

	if(icon != null) {
	    // An unrotated icon is painted in the unrotated g, at the top of the tab. On RIGHT the
	    // label starts at the top, so it is pushed past the icon. On LEFT the label starts from
	    // the bottom, so no push is needed.
	    if(needIconOrientation) {
		// Unrotated icon painted in the unrotated graphics context.
		if(side == RIGHT) {
		    icon.paintIcon(pane, g, 
			x + width - LABEL_MARGIN_HEIGHT - iconH - 
			    (h - iconH)/2, 
			y + LABEL_MARGIN_WIDTH);
		    labelLeft += iconW + ICON_GAP;
		} else {
		    icon.paintIcon(pane, g, 
			x + LABEL_MARGIN_HEIGHT + (h - iconH)/2, 
			y + LABEL_MARGIN_WIDTH);
		}
	    } else {
		icon.paintIcon(pane, g2d, 
		    labelLeft, labelTop + (h - iconH)/2);		
		labelLeft += iconW + ICON_GAP;		
            }
	}
	if(showLabel) {
	    paintLabel(g2d, labelLeft, labelTop, h, font, fm, text);
	}

	// Only the rotated copies were created here, so only they are disposed.
	if(g2d != g) { // done with rotation
	    g2d.dispose();
	}
    }

    protected void paintLabel(Graphics g, int left, int top, int h, 
	Font font, FontMetrics fm, Color color)
    {
	int ascent = fm.getAscent();
	int labelH = ascent + fm.getDescent();

	g.setFont(font);
	g.setColor(color);
	// Centres the label within h. Example: h 16, ascent 12, descent 3: the baseline is top + 0 +
	// 12.
	g.drawString(label, left, top + (h - labelH)/2 + ascent);
    }

    /**
     * Alternates a 6 px sunken dash with a 3 px gap, clipped to the endpoints. Example: horizontal
     * from 10 to 30 draws dashes at 10, 19 and 28, and the last one is cut at 30.
     */
    protected void paintTearOff(Graphics g, int x1, int y1, int x2, int y2)
    {
	Graphics g2 = g.create();

	boolean subdashed = true; // hint structure

	if(x1 == x2) { // vertical
	    g2.clipRect(x1, y1, TEAR_OFF_THICKNESS + 1, y2 - y1 + 1);
     
	    while(y1 < y2) {
		if(subdashed) {
		    g2.draw3DRect(x1, y1, TEAR_OFF_THICKNESS - 1, 
			2*TEAR_OFF_THICKNESS - 1, false);
		    y1 += 2*TEAR_OFF_THICKNESS;
		} else {
		    y1 += TEAR_OFF_THICKNESS;
		}

		subdashed = !subdashed;
	    }
	} else { // horizontal
	    g2.clipRect(x1, y1, x2 - x1 + 1, TEAR_OFF_THICKNESS + 1);
     
	    while(x1 < x2) {
		if(subdashed) {
		    g2.draw3DRect(x1, y1, 
			2*TEAR_OFF_THICKNESS - 1, TEAR_OFF_THICKNESS - 1,
			false);
		    x1 += 2*TEAR_OFF_THICKNESS;
		} else {
		    x1 += TEAR_OFF_THICKNESS;
		}
		
		subdashed = !subdashed;
	    }
	}

	g2.dispose();
    }

    // MouseListener ///////////////////////////////////////////////////////

    public void mousePressed(MouseEvent ev)
    {
	int x = ev.getX();
	int y = ev.getY();

	if(selected && insideTearOff(x, y)) {
	    pane.moveTab(this, !atStart);
	} else {
	    super.mousePressed(ev);
	}
    }

    /**
     * Tests only the axis across the handle, inside a band of TEAR_OFF_THICKNESS + 2 = 5 px. The
     * point must already lie within the tab and use the same coordinates as x and y.
     */
    protected boolean insideTearOff(int x, int y)
    {
	boolean inside = false;
	switch(side) {
	case RIGHT:
	    if(x < this.x + TEAR_OFF_THICKNESS + 2) {
		inside = true;
	    }
	    break;
	    
	case BOTTOM:
	    if(y < this.y + TEAR_OFF_THICKNESS + 2) {
		inside = true;
	    }
	    break;
	    
	case LEFT:
	    if(x > this.x + width - TEAR_OFF_THICKNESS - 2) {
		inside = true;
	    }
	    break;
	    
	case TOP:
	default:
	    if(y > this.y + height - TEAR_OFF_THICKNESS - 2) {
		inside = true;
	    }
	    break;
	}

	return inside;
    }

    ///////////////////////////////////////////////////////////////////////
    // protected

    protected String label;

    protected Icon icon; // or null

    protected boolean hideLabelUnlessSelected;

    protected boolean rotateIcon;
}
