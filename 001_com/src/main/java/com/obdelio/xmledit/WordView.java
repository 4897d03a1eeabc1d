package com.obdelio.xmledit;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.model.SubelementModel;
import com.obdelio.xmledit.model.TextModel;
import com.obdelio.xmledit.view.GadgetList;
import com.obdelio.xmledit.view.RectangleList;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Shows a TextModel wrapped into lines at spaces, tabs, CR and LF. It is its own TextView and its
 * only TextViewPart.
 */
public class WordView extends Gadget implements TextView, TextViewPart
{
    public static class Settings extends CommonSettings
    {
        public Settings()
        {
            background = Color.white;
            foreground = Color.black;

            font = new Font("SansSerif", Font.PLAIN, 10);

            pad = 4;

            borderColor = Color.gray;
            // borderRelief 2 paints a lowered 3D border, 1 a raised one, and any other value a
            // flat rectangle.
            borderRelief = 2;
        }
    }

    public static final Settings DEFAULT_SETTINGS = new Settings();

    private TextModel text;

    private Settings settings;

    // int[2*l], l = number of lines.
    // Each pair (i, i+1) specifies the beginning index and width of a line.
    private int[] lineLayout = new int[0];

    public WordView(TextModel text)
    {
	this(text, DEFAULT_SETTINGS);
    }

    public WordView(TextModel text, Settings settings)
    {
	this.text = text;
	this.settings = settings;
    }

    // ---------------------------------------------------------------------
    // Part
    // ---------------------------------------------------------------------

    public SubelementModel getModel()
    {
	return text;
    }

    public void getGadgets(GadgetList gadgets, int viewIndex)
    {
	gadgets.appendGadget(this);
    }

    // ---------------------------------------------------------------------
    // TextViewPart
    // ---------------------------------------------------------------------

    public TextModel getText()
    {
	return text;
    }

    public boolean acceptsControlChar(char c)
    {
	// Since this view can only be a view part, it cannot be selected
	// and thus no control character is inserted in the text
	// model.
	return false;
    }

    public SubelementView getView()
    {
	return this;
    }

    public TextView getTextView()
    {
	return this;
    }

    // ---------------------------------------------------------------------
    // TextView
    // ---------------------------------------------------------------------

    public Settings getSettings()
    {
	return settings;
    }

    public void layout(int constrainedWidth, int constrainedHeight,
	boolean recursive)
    {
	// We ignore constrainedHeight since we do not want to clip that view.

	relayoutLines(constrainedWidth, 0 /* from */);
    }

    // Returns the index of the first line that was laid out again.
    private int relayoutLines(int constrainedWidth, int from)
    {
	int[] newLayout = new int[10]; 
	int newLayoutLength = 0; // # of lines * 2.

	// With at most one line there is nothing to keep, so layout restarts at the text start.
	if(lineLayout.length <= 2) { // At most one line.
	    from = 0;
	} else {
	    int i;

	    for(i = 2; i != lineLayout.length && lineLayout[i] <= from; i+=2) {
		newLayout = addLineLayout(
		    newLayout, newLayoutLength, lineLayout[i-2], lineLayout[i-1]);
		newLayoutLength += 2;
	    }
	    from = lineLayout[i-2];
	}
	int fromLine = newLayoutLength/2;

	char[] textChars = text.getTextChars();
	int textLength = text.getTextLength();

	FontMetrics metrics = getFontMetrics(settings.font);
	int[] charWidths = metrics.getWidths();

	// A constrainedWidth of zero or less means no limit, so the text stays on one line.
	int maxWidth = (constrainedWidth > 0 ?
	    constrainedWidth - 2*settings.pad : Integer.MAX_VALUE);
	// A pad too large for the width still gives a positive limit; with 1, every word goes on its
	// own line.
	if(maxWidth <= 0) maxWidth = 1;

	int lineBegin = from;
	int lineWidth = 0;
	int wordFirst = -1;
	int wordWidth = 0;

	for(int i = from; i < textLength; ++i) {
	    char c = textChars[i];
	    // getWidths covers only the first 256 chars; other chars are measured one by one.
	    int w = (c < 256 ? charWidths[c] : metrics.charWidth(c));

	    switch(c) {
	    case '\t':
	    case '\n':
	    case '\r':
	    case ' ':
		if(wordFirst >= 0) {
		    wordFirst = -1;
		    lineWidth += wordWidth;
		    wordWidth = 0;
		}

		// A separator that would overflow ends the line and is dropped: the next line begins after
		// it and its width is not counted. The lineWidth > 0 test keeps an overflowing first item
		// on its line, so no empty line is emitted.
		if(lineWidth + w > maxWidth && lineWidth > 0) {
		    newLayout = addLineLayout(
			newLayout, newLayoutLength, lineBegin, lineWidth);
		    newLayoutLength += 2;
		    lineBegin = i+1;
		    lineWidth = 0;
		} else {
		    lineWidth += w;
		}
		break;
	    default:
		if(wordFirst < 0) {
		    wordFirst = i;
		}

		wordWidth += w;

		// An overflowing word moves whole to a new line starting at wordFirst, and its width so
		// far stays in wordWidth. A word wider than maxWidth is never split; it gets a line of its
		// own.
		if(lineWidth + wordWidth > maxWidth && lineWidth > 0) {
		    newLayout = addLineLayout(
			newLayout, newLayoutLength, lineBegin, lineWidth);
		    newLayoutLength += 2;
		    lineBegin = wordFirst;
		    lineWidth = 0;
		}
		break;
	    }
	}

	// Empty text yields no line at all, yet the height below still reserves one font height.
	if(lineWidth + wordWidth > 0) {
	    newLayout = addLineLayout(
		newLayout, newLayoutLength, lineBegin, lineWidth+wordWidth);
	    newLayoutLength += 2;
	}

	lineLayout = new int[newLayoutLength];
	System.arraycopy(newLayout, 0, lineLayout, 0, newLayoutLength);

	// Compute gadget's size.
	int widest = 0;

	for(int i = 1; i < newLayoutLength; i += 2) {
	    if(newLayout[i] > widest) {
		widest = newLayout[i];
	    }
	}

	width = 2*settings.pad + widest;
	// The first line takes ascent plus descent, and each further line takes a full getHeight. E.g.
	// pad 4, ascent 10, descent 3, height 15 and 3 lines give 8 + 13 + 30 = 51.
	height = 2*settings.pad + (metrics.getAscent() + metrics.getDescent());
	int lineCount = newLayoutLength/2;

	if(lineCount > 1) {
	    height += (lineCount-1)*metrics.getHeight();
	}

	// Also sets the inner width that the fast paths of charInserted and charDeleted test against.
	if(constrainedWidth > 0 && width < constrainedWidth) {
	    // Occupy all the available width.
	    width = constrainedWidth;
	}

	return fromLine;
    }

    private static final int[] addLineLayout(int[] newLayout,
	int newLayoutLength, int lineBegin, int lineWidth)
    {
	// Grows to at least twice the capacity. Callers must keep the returned array, since it may be
	// new.
	if(newLayoutLength+2 > newLayout.length) {
	    int[] nextLayout = new int[Math.max(newLayoutLength+2, 
		2*newLayout.length)];
	    System.arraycopy(newLayout, 0, nextLayout, 0, newLayoutLength);
	    newLayout = nextLayout;
	}

	newLayout[newLayoutLength]   = lineBegin;
	newLayout[newLayoutLength+1] = lineWidth;

	return newLayout;
    }

    public void paint(Graphics g)
    {
	if(settings.background != null) {
	    g.setColor(settings.background);
	    g.fillRect(0, 0, width, height);
	}

	// The border is drawn only when pad exceeds 1.
	if(settings.borderColor != null && settings.pad > 1) {
	    g.setColor(settings.borderColor);

	    switch(settings.borderRelief) {
	    case 1:
		g.draw3DRect(0, 0, width-1, height-1, true);
		break;
	    case 2:
		g.draw3DRect(0, 0, width-1, height-1, false);
		break;
	    default:
		g.drawRect(0, 0, width-1, height-1);
		break;
	    }
	}
    }

    public void paintText(Graphics g)
    {
	int lineCount = lineLayout.length/2;
	if(lineCount == 0) {
	    return;
	}

	g.setColor(settings.foreground);
	g.setFont(settings.font);

	char[] textChars = text.getTextChars();
	int textLength = text.getTextLength();

	FontMetrics metrics = g.getFontMetrics(settings.font);
	int lineHeight = metrics.getHeight();
	int pad = settings.pad;
	int lineY;
	int i;

	Rectangle clip = g.getClipBounds();

	// Adding the leading compensates for roundoff errors when dividing
	// by lineHeight.
	int clipY = clip.y - pad + metrics.getLeading();
	int firstLine = clipY/lineHeight;

	if(firstLine < 0) {
	    firstLine = 0;
	} else if(firstLine >= lineCount) {
	    firstLine = lineCount-1;
	}

	// clipY now points at the clip's last pixel row, which gives the last line to paint.
	clipY += (clip.height - 1);
	int lastLine = clipY/lineHeight;

	if(lastLine < 0) {
	    lastLine = 0;
	} else if(lastLine >= lineCount) {
	    lastLine = lineCount-1;
	}

	lineY = pad + metrics.getAscent() + firstLine*lineHeight;

	for(i = firstLine; i <= lastLine; ++i) {
	    int firstChar = lineLayout[2*i];
	    int endChar;

	    // A line ends one char before the next line's start, so the separator the break happened
	    // on is not drawn.
	    if(i < lineCount-1) {
		endChar = lineLayout[2*(i+1)] - 1;
	    } else {
		endChar = textLength;
	    }

	    g.drawChars(textChars, firstChar, endChar - firstChar, pad, lineY);
	    lineY += lineHeight;
	}
    }

    public void print(Graphics g)
    {
	if(settings.borderColor != null && settings.pad > 1) {
	    g.setColor(settings.borderColor);
	    g.drawRect(0, 0, width-1, height-1);
	}
    }

    public int gadgetToModel(int viewX, int viewY)
    {
	int lineCount = lineLayout.length/2;
	if(lineCount == 0) {
	    return 0;
	}

	FontMetrics metrics = getFontMetrics(settings.font);
	int lineHeight = metrics.getHeight();
	int pad = settings.pad;

	viewY -= pad;
	// Adding the leading compensates for roundoff errors when dividing
	// by lineHeight.
	viewY += metrics.getLeading();

	int lineNum = viewY/lineHeight;

	if(lineNum < 0) {
	    lineNum = 0;
	} else if(lineNum >= lineCount) {
	    lineNum = lineCount-1;
	}

	viewX -= pad;

	char[] textChars = text.getTextChars();
	int textLength = text.getTextLength();

	int firstChar = lineLayout[2*lineNum];
	int endChar;
	
	if(lineNum < lineCount-1) {
	    endChar = lineLayout[2*(lineNum+1)] - 1;
	} else {
	    endChar = textLength;
	}

	int offset = firstChar;
	int count  = endChar-firstChar;

	// Halves the range and keeps the half whose width still contains viewX, until a single char is
	// left.
	while(count > 1) {
	    int halfCount = count/2;
	    int w = metrics.charsWidth(textChars, offset, halfCount);

	    if(viewX < w) {
		count = halfCount;
	    } else {
		viewX -= w;
		offset += halfCount;
		count -= halfCount;
	    } 
	}

	// Past the middle of that char the offset moves after it, so a click rounds to the nearest
	// boundary.
	if(viewX >= metrics.charWidth(textChars[offset])/2) {
	    ++offset;
	}

	return offset;
    }

    public int modelToGadget(int offset, int count, RectangleList rectangles)
    {
	FontMetrics metrics = getFontMetrics(settings.font);
	int lineHeight = metrics.getHeight();
	int fontHeight = metrics.getAscent() + metrics.getDescent();
	int pad = settings.pad;

	int lineCount = lineLayout.length/2;
	if(lineCount == 0) {
	    // With no lines, a zero-width caret is still reported at the top left inside the padding.
	    rectangles.appendRectangle(pad, pad, 0, fontHeight);
	    return 1;
	}

	char[] textChars = text.getTextChars();
	int textLength = text.getTextLength();

	if(offset < 0) {
	    offset = 0;
	} else if(offset > textLength) {
	    offset = textLength;
	}

	if(count < 0) {
	    count = 0;
	} else if(offset + count > textLength) {
	    count = textLength - offset;
	}

	int i = 0;

	// Skips the lines ending before offset; an offset equal to a line's endChar belongs to that
	// line.
	while(i < lineCount) {
	    int endChar;

	    if(i < lineCount-1) {
		endChar = lineLayout[2*(i+1)] - 1;
	    } else {
		endChar = textLength;
	    }

	    if(offset > endChar) {
		++i;
	    } else if(count == 0) {
		int firstChar = lineLayout[2*i];
		int x1 = pad + metrics.charsWidth(textChars, 
		    firstChar, offset-firstChar);
		rectangles.appendRectangle(x1, pad+i*lineHeight, 0, fontHeight);
		return 1;
	    } else {
		break;
	    }
	}

	int appended = 0;

	while(i < lineCount) {
	    int nextFirstChar;
	    int firstChar = lineLayout[2*i];
	    int endChar;

	    if(i < lineCount-1) {
		nextFirstChar = lineLayout[2*(i+1)];
		endChar = nextFirstChar - 1;
	    } else {
		nextFirstChar = endChar = textLength;
	    }

	    int x1 = (offset > firstChar ?
		pad + metrics.charsWidth(textChars, firstChar, offset-firstChar) :
		pad);
	    int x2 = x1 + metrics.charsWidth(textChars, offset,
		(offset+count <= endChar ? count : endChar - offset));
	    rectangles.appendRectangle(x1, pad+i*lineHeight, x2-x1, fontHeight);

	    ++appended;

	    int prevOffset = offset;
	    offset = nextFirstChar;
	    // The count drops by the distance to the next line start, which includes the undrawn
	    // separator, so one rectangle is appended per line the range spans.
	    count -= (offset - prevOffset);

	    if(count <= 0) {
		break;
	    } else {
		++i;
	    }
	}

	return appended;
    }

    public void charInserted(char c, int offset)
    {
	if(lineLayout.length == 0) {
	    refreshFrom(0);
	    return;
	}

	int layoutIndex = layoutIndexOfChar(lineLayout, offset);

	// A space typed inside the first word of a line other than the first may let part of that word
	// fit on the previous line, so layout restarts there.
	if(layoutIndex != 0 && isXMLSpace(c)) {
	    int wordEnd = findWordEnd(text.getTextChars(), text.getTextLength(),
		lineLayout[layoutIndex]);

	    if(offset <= wordEnd) {
		// I could try to do better here and only cause
		// relayout from the word that is being splitted.
		refreshFrom(lineLayout[layoutIndex-2]);
		return;
	    }
	}

	FontMetrics metrics = getFontMetrics(settings.font);
	int charWidth = metrics.charWidth(c);
	int lineWidth = lineLayout[layoutIndex+1];

	// If the char fits in the current inner width, the line only widens and every later line start
	// shifts by one. Only this line is repainted.
	if(lineWidth + charWidth <= width - 2*settings.pad) {
	    // For performance reasons, let's not compute for real
	    // the amount by which the current word is pushed toward
	    // the next word.

	    lineLayout[layoutIndex+1] += charWidth;

	    for(int i = layoutIndex+2; i < lineLayout.length; i+=2) {
		++lineLayout[i];
	    }

	    int fromY = settings.pad + (layoutIndex/2)*metrics.getHeight();
	    int fontHeight = metrics.getAscent() + metrics.getDescent();
	    repaint(0, fromY, width, fontHeight);
	} else {
	    refreshFrom(offset);
	}
    }

    private static final int layoutIndexOfChar(int[] lineLayout, int offset)
    {
	if(lineLayout.length <= 2) { // At most one line.
	    return 0;
	} else {
	    int i;

	    // Stops at the last line starting at or before offset and returns the index of its pair,
	    // which is always even.
	    for(i = 2; i != lineLayout.length && lineLayout[i] <= offset; i+=2) 
		;
	    return i - 2;
	}
    }

    private static final boolean isXMLSpace(char c)
    {
	// We implement a sightly modified version of XML whitespace
	// handling. We consider that non-breakable space is just a
	// regular character.

	switch(c) {
	case '\t':
	case '\n':
	case '\r':
	case ' ':
	    return true;
	default:
	    return false;
	}
    }

    private static final int findWordEnd(char[] chars, int charCount, int from)
    {
	while(from < charCount && isXMLSpace(chars[from])) {
	    ++from;
	}

	while(from < charCount && !isXMLSpace(chars[from])) {
	    ++from;
	}

	return from;
    }

    public void charDeleted(char c, int offset)
    {
	int textLength = text.getTextLength();

	if(textLength == 0) {
	    refreshFrom(0);
	    return;
	}

	int layoutIndex = layoutIndexOfChar(lineLayout, offset);
	char[] textChars = text.getTextChars();

	// A deletion inside the first word of a line other than the first can join that word to the
	// previous line's last word, so layout restarts from the previous line.
	if(layoutIndex != 0) {
	    int wordEnd = 
		findWordEnd(textChars, textLength, lineLayout[layoutIndex]);

	    if(offset <= wordEnd) {
		// I could try to do better here and only cause
		// relayout from the word that is being merged with
		// the preceding word.
		refreshFrom(lineLayout[layoutIndex-2]);
		return;
	    }
	}

	// offset is the dropped separator just before the next line.
	if(layoutIndex < lineLayout.length-2 && 
	    offset == lineLayout[layoutIndex+2]-1) {
	    // We know right now that the deletion of c will necessarily
	    // trigger relayout. Let's relayout as early as possible.

	    refreshFrom(offset);
	    return;
	}

	FontMetrics metrics = getFontMetrics(settings.font);
	int charWidth = metrics.charWidth(c);
	int lineWidth = lineLayout[layoutIndex+1];
	int wordWidth;

	// With wordWidth set to width, the test below holds whenever lineWidth - charWidth > -2*pad.
	if(layoutIndex == lineLayout.length-2) { // last line
	    // There is no next line whose first word could be pulled
	    // onto this line, so we "overestimate" the width of that word.

	    wordWidth = width;
        } else {
	    int firstChar = lineLayout[layoutIndex+2];
	    int nextSpace = findNextSpace(textChars, textLength, firstChar);
	    // This is the width of the next line's first word, up to the space after it or up to the
	    // text end when no space follows.
	    wordWidth = metrics.charsWidth(textChars, firstChar,
		(nextSpace >= textLength ?
		    textLength - firstChar : nextSpace - firstChar));
	}

	// If that word still cannot fit after the deletion, the breaks stay: this line shrinks and
	// every later line start moves back by one.
	if(lineWidth - charWidth + wordWidth > width - 2*settings.pad) {
	    // For performance reasons, let's not compute for real
	    // whether the next word will indeed be pulled on
	    // the current line.

	    lineLayout[layoutIndex+1] -= charWidth;

	    for(int i = layoutIndex+2; i < lineLayout.length; i+=2) {
		--lineLayout[i];
	    }

	    int fromY = settings.pad + (layoutIndex/2)*metrics.getHeight();
	    int fontHeight = metrics.getAscent() + metrics.getDescent();
	    repaint(0, fromY, width, fontHeight);
	} else {
	    refreshFrom(offset);
	}
    }

    private static final int findNextSpace(char[] chars, int charCount, int from)
    {
	while(from < charCount && !isXMLSpace(chars[from])) {
	    ++from;
	}

	return from;
    }

    private void refreshFrom(int from) 
    {
	if(parent == null) {
	    // Not yet attached: nothing to lay out.
	    return;
	}

	int prevWidth = width;
	int prevHeight = height;

	Dimension constraints = new Dimension();
	parent.getSizeConstraints(this, constraints);
	int fromLine = relayoutLines(constraints.width, from);

	// At the same size, only the area from the first relaid line downward is repainted.
	if(width == prevWidth && height == prevHeight) {
	    int lineHeight = getFontMetrics(settings.font).getHeight();
	    int fromY = settings.pad + (fromLine * lineHeight);
	    repaint(0, fromY, width, height - fromY);
	} else {
	    int damagedSide;
	    int damagedLength;

	    // When only the height changed, damagedSide 2 is passed with the height below the first
	    // relaid line.
	    if(width == prevWidth) {
		int lineHeight = getFontMetrics(settings.font).getHeight();
		int fromY = settings.pad + (fromLine * lineHeight);
		damagedSide = 2;
		damagedLength = height - fromY;
	    } else {
		// The width has changed: the whole gadget is damaged.
		damagedSide = 0;
		damagedLength = -1;
	    }

	    parent.paintRelayout(this, prevWidth, prevHeight,
		damagedSide, damagedLength);
	}
    }
}
