package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.styledgadget.Style;

/**
 * Implementation of DisplayedView.TABLE_COLUMN.
 */
public class ColumnView extends StyledTreeView
{
    /**
     * Creates a ColumnView for the specified Element and Style.
     *
     * @param element The Element for which a ColumnView should
     * be created.
     * @param style The Style used by this ColumnView.
     */
    public ColumnView(Element element, Style style)
    {
        super(element, style);
    }

    /**
     * The display type is fixed by the class and does not depend on the Style.
     */
    public int getDisplay()
    {
        return DisplayedView.TABLE_COLUMN;
    }
}
