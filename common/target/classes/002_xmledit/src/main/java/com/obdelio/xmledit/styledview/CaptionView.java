package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.styledgadget.Style;

/**
 * Implementation of DisplayedView.TABLE_CAPTION for paragraph-like
 * Elements whose children are rendered by inline child views.
 */
public class CaptionView extends ParagraphView
{
    /**
     * Creates a CaptionView for the specified Element and Style.
     *
     * @param element The Element for which a CaptionView should be created.
     * @param style The Style used by this CaptionView.
     */
    public CaptionView(Element element, Style style)
    {
        super(element, style);
    }

    /**
     * The display type is fixed by the class, not taken from the Style.
     */
    public int getDisplay()
    {
        return DisplayedView.TABLE_CAPTION;
    }

    /**
     * Returns <code>false</code>.
     *
     * @return <tt>false</tt>.
     */
    public boolean isInlineDisplay()
    {
        // Captions lay out their children inline like a paragraph, but are not inline-level
        // themselves.
        return false;
    }
}
