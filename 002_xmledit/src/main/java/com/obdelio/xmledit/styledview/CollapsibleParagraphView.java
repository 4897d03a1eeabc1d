package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Division;
import com.obdelio.xmledit.styledgadget.Style;

/**
 * A {@link ParagraphView} whose block children can be collapsed: its division is a
 * {@link CollapsibleDivisionVP} which, when collapsed, keeps showing only the first
 * not-collapsible-head and the last not-collapsible-foot blocks, and the collapsed content.
 */
public class CollapsibleParagraphView extends ParagraphView
{
    private boolean collapsed;
    private int head;
    private int foot;
    private Gadget collapsedContent;

    public CollapsibleParagraphView(Element element, Style style)
    {
        super(element, style);
    }

    public void initView(ViewParameters parameters, ViewParameters startParameters,
                         Style startStyle, ViewParameters endParameters, Style endStyle,
                         StyledViewFactory viewFactory)
    {
        // Read by createDivision, which initView and addChildViewGadgets call.
        collapsed = parameters.collapsed;
        head = parameters.notCollapsibleHead;
        foot = parameters.notCollapsibleFoot;
        collapsedContent = (parameters.collapsedContent == null) ? null :
            contentToGadget(parameters.collapsedContent,
                            collapsedContentStyle(style, parameters, viewFactory), 1, false,
                            viewFactory);

        super.initView(parameters, startParameters, startStyle, endParameters, endStyle,
                       viewFactory);
    }

    protected Division createDivision(Style style, StyledElementView view, int role)
    {
        CollapsibleDivisionVP division = new CollapsibleDivisionVP(style, view, role);
        division.setNotCollapsible(head, foot);
        division.setCollapsedContent(collapsedContent);
        division.setCollapsed(collapsed);
        return division;
    }

    /**
     * The style of the collapsed content: style without its box, aligned as parameters say.
     */
    static Style collapsedContentStyle(Style style, ViewParameters parameters,
                                       StyledViewFactory viewFactory)
    {
        style = style.copy();
        style.resetBox();
        if (parameters.collapsedContentAlign >= 0) {
            style.textAlign = parameters.collapsedContentAlign;
        }
        return viewFactory.shareStyle(style);
    }
}
