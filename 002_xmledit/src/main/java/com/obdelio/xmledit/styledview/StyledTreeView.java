/*
 * Shows an element with tree display by reusing TreeView, and keeps the style it was created with
 * to answer getStyle. It builds no labels or generated content and reports a non-inline TREE
 * display.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.TreeView;
import com.obdelio.xmledit.view.TreeViewFactory;

/**
 * An element with display tree, shown as in the tree view, with its descendants.
 */
public class StyledTreeView extends TreeView implements StyledElementView
{
    /**
     * Taken from one freshly built TreeViewFactory.Settings when the class loads, and shared by
     * every StyledTreeView.
     */
    private static final TreeView.Settings SETTINGS =
        new TreeViewFactory.Settings().elementSettings;

    private Style style;

    public StyledTreeView(Element element, Style style)
    {
        super(element, SETTINGS);
        this.style = style;
    }

    public Style getStyle()
    {
        return style;
    }

    /**
     * A tree view has no labels nor content.
     */
    public void initView(ViewParameters parameters,
                         ViewParameters startParameters, Style startStyle,
                         ViewParameters endParameters, Style endStyle,
                         StyledViewFactory viewFactory)
    {
    }

    public boolean isCustomView()
    {
        return false;
    }

    public int getDisplay()
    {
        return DisplayedView.TREE;
    }

    public boolean isInlineDisplay()
    {
        return false;
    }
}
