package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.styledgadget.Style;

/**
 * An element with display subtable: a table laid out as a block inside a table.
 */
public class SubtableView extends TableView
{
    public SubtableView(Element element, Style style)
    {
        super(element, style);
    }

    public int getDisplay()
    {
        return DisplayedView.SUBTABLE;
    }
}
