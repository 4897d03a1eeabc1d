package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.styledgadget.Style;

/**
 * Implementation of DisplayedView.TABLE_COLUMN_GROUP.
 */
public class ColumnGroupView extends StyledTreeView
{
    /**
     * Creates a ColumnGroupView for the specified Element and Style.
     *
     * @param element The Element for which a ColumnGroupView should
     * be created.
     * @param style The Style used by this ColumnGroupView.
     */
    public ColumnGroupView(Element element, Style style)
    {
        super(element, style);
    }

    /**
     * The display type is fixed by the class; the Style does not change it.
     */
    public int getDisplay()
    {
        return DisplayedView.TABLE_COLUMN_GROUP;
    }
}
