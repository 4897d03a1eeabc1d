package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Box;
import com.obdelio.xmledit.styledgadget.Style;

/**
 * A {@link TableView} whose table can be collapsed: its gadget is put in a
 * {@link CollapsibleDivisionVP}, which when collapsed shows the collapsed content in place of the
 * table and keeps showing the labels.
 */
public class CollapsibleTableView extends TableView
{
    CollapsibleDivisionVP division;

    public CollapsibleTableView(Element element, Style style)
    {
        super(element, style);
    }

    public void initView(ViewParameters parameters, ViewParameters startParameters,
                         Style startStyle, ViewParameters endParameters, Style endStyle,
                         StyledViewFactory viewFactory)
    {
        division = new CollapsibleDivisionVP(viewFactory.shareStyle(Box.DEFAULT_STYLE), this, 1);
        if (parameters.collapsedContent != null) {
            division.setCollapsedContent(contentToGadget(parameters.collapsedContent,
                CollapsibleParagraphView.collapsedContentStyle(style, parameters, viewFactory),
                1, false, viewFactory));
        }
        division.setCollapsed(parameters.collapsed);

        super.initView(parameters, startParameters, startStyle, endParameters, endStyle,
                       viewFactory);
    }

    /**
     * The gadget of the table, put in the collapsible division the first time; TableView replaces
     * it there when it wraps the table.
     */
    protected Gadget getViewGadget()
    {
        Gadget table = super.getViewGadget();
        if (table != null && division.getChildCount() == 0) {
            division.addChild(table);
        }
        return division;
    }
}
