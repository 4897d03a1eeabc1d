package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.doc.TextAccess;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * A Styled gadget which displays a single line of text.
 */
public class ParagraphText extends Gadget implements Styled, TextLines, Cloneable
{
    protected Style  style;
    protected TextAccess text;
    protected int rangeOffset;
    protected int rangeLength;

    /**
     * Basic text access: the text is stored in a char[] and 
     * there is no change notification mechanism.
     */
    public static final class Access implements TextAccess
    {
	/**
	 * The given array is kept as is, and getTextChars returns it, so changes to it show in every
	 * gadget using this access.
	 */
	private char chars[];

	public Access(String text)
	{
	    this(text.toCharArray());
	}

	public Access(char[] chars)
	{
	    this.chars = chars;
	}

	public String getText()
	{
	    return new String(chars);
	}

	public int getTextLength()
	{
	    return chars.length;
	}

	public char[] getTextChars()
	{
	    return chars;
	}

	public char getTextChar(int offset)
	{
	    return chars[offset];
	}
    }

    /**
     * Returns a shallow clone of this.
     */
    public ParagraphText copy()
    {
	// Shallow: the clone shares the style and the text access.
	ParagraphText clone; 

	try {
	    clone = (ParagraphText)super.clone();
	} catch (java.lang.CloneNotSupportedException cannotHappen) {
	    cannotHappen.printStackTrace();
	    clone = null;
	}

	return clone;
    }

    /**
     * Creates a <code>ParagraphText</code> from 'text'
     * and {@link Box#DEFAULT_STYLE DEFAULT_STYLE}.
     */
    public ParagraphText(String text)
    {
	this(Box.DEFAULT_STYLE, text);
    }
    
    /**
     * Creates a <code>ParagraphText</code> from 'text'
     * and 'style'.
     */
    public ParagraphText(Style style, String text)
    {
	this(style, new Access(text));
    }
    
    /**
     * Creates a <code>ParagraphText</code> from 'text'
     * and 'style'.
     */
    public ParagraphText(Style style, TextAccess text)
    {
	setStyle(style);
	setTextAccess(text);
    }

    /**
     * Changes the style associated with this gadget.
     * @param style a style.
     */
    public void setStyle(Style style)
    {
	this.style = style;
    }

    /**
     * Changes the text associated with this gadget.
     * The range to be displayed is reset to the whole text.
     * @param text text access.
     */
    public void setTextAccess(TextAccess text)
    {
	this.text = text;
	this.rangeOffset = 0;
	// text must not be null. Any previous range is discarded.
	this.rangeLength = text.getTextLength();
    }

    /**
     * Returns the style previously associated with this gadget.
     */
    public Style getStyle()
    {
	return style;
    }

    /**
     * Returns the text access previously associated with this gadget.
     */
    public TextAccess getTextAccess()
    {
	return text;
    }

    /**
     * Returns the beginning of the range to be displayed.
     */
    public int getRangeOffset()
    {
	return rangeOffset;
    }

    /**
     * Returns the length of the range to be displayed. 
     */ 
    public int getRangeLength()
    {
	return rangeLength;
    }

    /**
     * Sets the range to be displayed.
     */ 
    public void setRange(int offset, int length)
    {
	// The range must lie within the text; an empty range is allowed. With length 10, (8,2) passes
	// and (8,3) throws.
	if (offset < 0 || length < 0 
		|| offset + length > text.getTextLength()) {

	    throw new IllegalArgumentException("invalid range");
	}

	this.rangeOffset = offset;
	this.rangeLength = length;
    }

    /**
     * Checks if this gadget displays the character at offset 'offset'.
     * The offset just past the end of the text is considered to be
     * displayed by the gadget whose range ends the text.
     */
    public boolean containsChar(int offset)
    {
	int rangeEnd = rangeOffset + rangeLength;

	// The offset just past a range belongs to this gadget only when the range reaches the end of
	// the text. With length 10, (6,4) contains 10, but (2,4) does not contain 6.
	return
	    ((offset >= rangeOffset && offset < rangeEnd)
	     || ((offset == rangeEnd) && (rangeEnd >= text.getTextLength())));
    }

    /**
     * Lays out this gadget again and notifies its parent, if any.
     */
    public void refresh()
    {
	// Remember previous width & height.
	int oldWidth = width;
	int oldHeight = height;

	relayout(true);

	if (parent != null) {
	    parent.paintRelayout(this, oldWidth, oldHeight, 0, -1);
	}
    }

    public void layout(int constrainedWidth, int constrainedHeight,
	    boolean recursive)
    {
	char[] textChars = text.getTextChars();
	int textLength = text.getTextLength();
	int firstChar = rangeOffset;
	int charCount = rangeLength;

	// The text may have shrunk since setRange, so the count is clipped. If nothing is left, the
	// gadget takes the empty-content size.
	if (firstChar + charCount > textLength) {
	    charCount = textLength - firstChar;
	}

	if (charCount <= 0) {
	    Dimension size = Box.getEmptyContentSize(this, style);
	    width = size.width;
	    height = size.height;
	} else {
	    FontMetrics metrics = getFontMetrics(style.font);
	    // Height of a line.
	    height = (int)(0.5 + metrics.getHeight()*style.lineHeight);   
   
	    int last = firstChar + charCount - 1;

	    // A trailing newline is never measured. When it ends the whole text, room is added for the
	    // end-of-line mark; otherwise the width is at least 1 so an empty line stays visible.
	    switch (textChars[last]) {
	    case '\n':
		width =  metrics.charsWidth(textChars, firstChar, charCount - 1);
		if (last == textLength - 1) {
		    // Room for the end-of-line mark.
		    width += Icon.list[0].width;
		} else {
		    if (width == 0) {
			width = 1;
		    }
		}
		break;
	    case '\r':
	    case ' ': 
	    case '\t':
		// A trailing whitespace char is not measured,
		// unless it ends the whole text.
		if (last != textLength - 1) {
		    width = metrics.charsWidth(textChars, firstChar, charCount - 1);
		    if (width == 0) {
			width = 1;
		    }
		    break;
		}
		// Fall through.
	    default:
		width = metrics.charsWidth(textChars, firstChar, charCount);
	    }
	}
    }

    public void paint(Graphics g)
    {
	if (style.backgroundColor != null) {
	    g.setColor(style.backgroundColor);
	    g.fillRect(0, 0, width, height);
	}

	paintText(g);
    }

    public void paintText(Graphics g)
    {
	char[] textChars = text.getTextChars();
	int textLength = text.getTextLength();

	int firstChar  = rangeOffset;
	int charCount = rangeLength;

	if (firstChar + charCount > textLength) {
	    charCount = textLength - firstChar;
	}

	if (charCount <= 0) {
	    Box.drawEmptyTextContent(g, style, width, height);
	} else {
	    FontMetrics metrics = g.getFontMetrics(style.font);
	    int ascent = metrics.getAscent();
	    int descent = metrics.getDescent();

	    // Height of a line.
	    int lineHeight = (int)(0.5 + metrics.getHeight()*style.lineHeight);
	    // Base-line's y-coordinate relative to this gadget.
	    int lineY = (lineHeight + ascent - descent) / 2;  

	    g.setColor(style.color);
	    g.setFont(style.font);

	    int last = firstChar + charCount - 1;

	    switch (textChars[last]) {
	    case '\r':
	    case ' ': 
	    case '\t':
		// A trailing whitespace char is not drawn,
		// unless it ends the whole text.
		if (last != textLength - 1) {
		    // This mirrors layout, so what is drawn matches the measured width.
		    charCount--;
		}
		// Fall through.
	    default:
		g.drawChars(textChars, firstChar, charCount, 0, lineY);
		break; 
	    case '\n':
		charCount--;
		g.drawChars(textChars, firstChar, charCount, 0, lineY);
		if (last == textLength - 1) {
		    // End-of-line mark.
		    g.drawImage(Icon.get(0, style.color, null),
			    width - Icon.list[0].width, 
			    (lineHeight - Icon.list[0].height)/2, 
			    null);
		}
		break;
	    }

	    switch (style.textDecoration) {
	    case 1:
	    {
		// Underline.
		int decorY = lineY + descent - 1;
		// Decorations span only the characters actually drawn, without the dropped trailing
		// character.
		int lineW = metrics.charsWidth(textChars, firstChar, charCount);
		g.drawLine(0, decorY, lineW - 1, decorY);
		break;
	    }
	    case 2: 
	    {
		// Overline.
		int decorY = lineY - ascent + 1;
		int lineW = metrics.charsWidth(textChars, firstChar, charCount);
		g.drawLine(0, decorY, lineW - 1, decorY);
		break;
	    }
	    case 3:
	    {
		// Line-through.
		int decorY = lineY + (descent - ascent)/2;
		int lineW = metrics.charsWidth(textChars, firstChar, charCount);
		g.drawLine(0, decorY, lineW - 1, decorY);
		break;
	    }
	    default:
		break;
	    }
	}
    }

    /**
     * Implements the TextLines interface.
     */
    public int getFirstBaseLine()
    {
	// Same formula as paintText, but it uses this gadget's font metrics instead of the Graphics'.
	// A single line has one baseline, so getLastBaseLine returns this value too.
	FontMetrics metrics = getFontMetrics(style.font);
	// Height of a line.
	int lineHeight = (int)(0.5 + metrics.getHeight()*style.lineHeight);
	// Base-line's y-coordinate relative to this gadget.
	int lineY = (lineHeight + metrics.getAscent() - metrics.getDescent()) / 2;

	return lineY;
    }

    /**
     * Implements the TextLines interface.
     */
    public int getLastBaseLine()
    {
	return getFirstBaseLine();
    }
}
