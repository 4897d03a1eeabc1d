package com.obdelio.xmledit.guiutil;

import com.obdelio.xmledit.util.PlatformUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * This class displays multi line text.
 * 
 */
public class MultiLineLabel extends Component {

    public static final int CENTER = 0;
    public static final int LEFT   = 1;
    public static final int RIGHT  = 2;
    
    public static final int FLAT   = 0;
    public static final int SUNKEN = 1;
    public static final int RAISED = 2;
    
    private String[] lines = new String[0];
    private int alignment = LEFT;
    private int relief = FLAT;
    private int marginWidth = 2;
    private int marginHeight = 2;
    private boolean opaque = true;

    /**
     * Read once at class load. Antialiasing is enabled only off Mac OS and only when the
     * swing.aatext property is exactly "true".
     */
    private static boolean ANTIALIAS_TEXT = 
	(! PlatformUtil.IS_MAC_OS) &&
	("true".equals(System.getProperty("swing.aatext")));

    public MultiLineLabel() { this(""); }

    public MultiLineLabel(String text) { this(text, LEFT); }

    public MultiLineLabel(String text, int alignment) {
	this(text, alignment, FLAT);
    }

    public MultiLineLabel(String text, int alignment, int relief) {
	setText(text);
	setAlignment(alignment);
	setRelief(relief);
    }

    public void setOpaque(boolean opaque) {
        this.opaque = opaque;
        repaint();
    }

    public boolean isOpaque() { return opaque; }
    
    public void setForeground(Color color) {
        super.setForeground(color);
        repaint();
    }

    public void setBackground(Color color) {
        super.setBackground(color);
        repaint();
    }
    
    public void setFont(Font font) {
        super.setFont(font);
        invalidate();
        repaint();
    }
    
    /**
     * Splits on '\n' in two passes: count, then fill. A trailing newline adds no empty line.
     * "a\nb\n" and "a\nb" both give [a, b], "a\n\nb" gives [a, "", b], and "" gives no lines. Null
     * text throws NullPointerException.
     */
    public void setText(String text) {
	int length = text.length();

	int lineCount = 0;
	
	int index = 0;
	int newIndex;
	while (index < length) {
	    newIndex = text.indexOf('\n', index);

	    if (newIndex >= 0) {
		index = newIndex + 1;
		++lineCount;
	    } else
		break;
	}
	
	// Counts a last segment that has no terminating newline.
	if (index != length)
	    ++lineCount;

	lines = new String[lineCount];
	
	if (lineCount > 0) {
	    int lineIndex = 0;

	    index = 0;
	    while (index < length) {
		newIndex = text.indexOf('\n', index);
		
		if (newIndex >= 0) {
		    lines[lineIndex++] = text.substring(index, newIndex);
		    index = newIndex + 1;
		} else
		    break;
	    }
	    
	    if (index != length)
		lines[lineIndex] = text.substring(index);
	}

        invalidate();
	repaint();
    }

    /**
     * A '\n' follows every line, so setText("a\nb") then getText() returns "a\nb\n".
     */
    public String getText() {
	StringBuffer buf = new StringBuffer();

	for (int i = 0; i < lines.length; ++i) {
	    buf.append(lines[i]);
	    buf.append('\n');
	}

	return buf.toString();
    }

    public void setAlignment(int alignment) {
	if (! (alignment >= CENTER && alignment <= RIGHT)) {
	    throw new IllegalArgumentException("invalid alignment");
	}
	
	this.alignment = alignment;
	repaint();
    }
    
    public int getAlignment() { return alignment; }

    public void setRelief(int relief) {
	if (! (relief >= FLAT && relief <= RAISED)) {
	    throw new IllegalArgumentException("invalid relief");
	}

	this.relief = relief;
	
        invalidate();
        repaint();
    }
    
    public int getRelief() { return relief; }

    public void setMarginWidth(int marginWidth) {
	if (marginWidth < 0)
	    marginWidth = 0;

	this.marginWidth = marginWidth;
	
        invalidate();
        repaint();
    }
    
    public int getMarginWidth() { return marginWidth; }

    public void setMarginHeight(int marginHeight) {
	if (marginHeight < 0)
	    marginHeight = 0;

	this.marginHeight = marginHeight;
	
        invalidate();
        repaint();
    }
    
    public int getMarginHeight() { return marginHeight; }

    public Dimension getMinimumSize() { return getPreferredSize(); }

    public Dimension getPreferredSize() {
	FontMetrics fm = getFontMetrics(getFont());

	// Despite its name, this holds the full line height; each line takes one height.
	int ascent = fm.getHeight();
	int totalHeight = ascent * lines.length;

	int maxWidth = 0;
	int lineWidth;
	for (int i = 0; i < lines.length; ++i) {
	    if (lines[i].length() > 0) {
		lineWidth = fm.stringWidth(lines[i]);
	    
		if (lineWidth > maxWidth)
		    maxWidth = lineWidth; 
	    }
	}

	// An empty label still measures at least 1 pixel wide and one line tall.
	if (maxWidth == 0)
	    maxWidth = 1;
	
	if (totalHeight == 0)
	    totalHeight = ascent;
	
	// A raised or sunken relief adds a 1-pixel border on each side. For example, 100 wide text,
	// margin 2, RAISED: 100 + 2 * (1 + 2) = 106.
	int n = (relief == FLAT) ? 0 : 1;
	int prefWidth = maxWidth + 2 * (n + marginWidth);
	int prefHeight = totalHeight + 2 * (n + marginHeight);
	
	return new Dimension(prefWidth, prefHeight);
    }
    
    public void paint(Graphics g) {
        if (ANTIALIAS_TEXT) {
            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        }

	Dimension size = getSize();

	Dimension prefSize = getPreferredSize();

	int x, w;
	// When the component is narrower than preferred, the box keeps its preferred width and is
	// shifted by alignment. x can be negative: width 80, preferred 106, CENTER gives x = -13.
	if (size.width >= prefSize.width) {
	    x = 0;
	    w = size.width;
	} else {
	    switch (alignment) {
	    case CENTER:
		x = (size.width - prefSize.width) / 2;
		break;
	    case RIGHT:
		x = size.width - prefSize.width;
		break;
	    default:
		x = 0;
		break;
	    }
	    w = prefSize.width;
	}

	int y, h;
	if (size.height >= prefSize.height) {
	    y = 0;
	    h = size.height;
	} else {
	    // Vertically the box is always centered when there is too little height, regardless of
	    // alignment.
	    y = (size.height - prefSize.height) / 2;
	    h = prefSize.height;
	}

	if (opaque) {
	    g.setColor(getBackground());
	    g.fillRect(x, y, w, h);

	    // The 3D border is drawn only when opaque, but its space is reserved either way.
	    if (relief != FLAT)
		g.draw3DRect(x, y, w - 1, h - 1, relief == RAISED);
	}
	
	int n = (relief == FLAT) ? 0 : 1;

	x += n + marginWidth;
	y += n + marginHeight;
	w -= 2 * (n + marginWidth);
	h -= 2 * (n + marginHeight);

	Font font = getFont();
	FontMetrics fm = getFontMetrics(font);
	// Baselines sit getMaxAscent below each line top, and lines are spaced by getHeight, matching
	// getPreferredSize.
	int ascent = fm.getMaxAscent();
	int lineHeight = fm.getHeight();
	
	g.setFont(font);
	g.setColor(getForeground());
	
	switch (alignment) {
	case CENTER: {
	    for (int i = 0; i < lines.length; ++i) {
		// Empty lines are not drawn but still take their line height.
		if (lines[i].length() > 0) {
		    int len = fm.stringWidth(lines[i]);
		    g.drawString(lines[i], x + (w - len) / 2, y + ascent);
		}
		y += lineHeight;
	    }
	} break;

	case RIGHT: {
	    for (int i = 0; i < lines.length; ++i) {
		if (lines[i].length() > 0) {
		    int len = fm.stringWidth(lines[i]);
		    g.drawString(lines[i], x + w - len, y + ascent);
		}
		y += lineHeight;
	    }
	} break;

	default: {
	    for (int i = 0; i < lines.length; ++i) {
		if (lines[i].length() > 0) {
		    g.drawString(lines[i], x, y + ascent);
		}
		y += lineHeight;
	    }
	} break;
	}
    }
}
