/*
 * Marks one text location with a 5 by 5 square at the top-left of the location's view rectangle.
 * relayout asks the document view for that rectangle, and paint draws only when it had a height,
 * so a location the view could not place draws nothing.
 */
package com.obdelio.xmledit.view;

import com.obdelio.xmledit.edit.Mark;
import com.obdelio.xmledit.edit.TextLocation;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Highlights a text location (a bookmark) with a small flag above it.
 */
public class TextLocationHighlight extends Highlight
{
    public static class Settings extends HighlightSettings
    {
    }

    protected TextLocation textLocation;
    protected Settings settings;

    public TextLocationHighlight(DocumentView docView, TextLocation textLocation,
                                 Settings settings)
    {
        super(docView);
        this.textLocation = textLocation;
        this.settings = settings;
    }

    public Mark getMark()
    {
        return textLocation;
    }

    public Rectangle relayout()
    {
        docView.modelToView(textLocation.getTextNode(), textLocation.getOffset(), bounds);
        // Only the size is replaced; x and y stay where modelToView put them.
        if (bounds.height > 0) {
            bounds.width = 5;
            bounds.height = 5;
        }
        return bounds;
    }

    public void paint(Graphics g)
    {
        if (bounds.height > 0) {
            g.setColor(settings.color);
            g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        }
    }

    /**
     * Makes this flag drawn over the characters rather than below them.
     */
    public boolean isAboveText()
    {
        return true;
    }
}
