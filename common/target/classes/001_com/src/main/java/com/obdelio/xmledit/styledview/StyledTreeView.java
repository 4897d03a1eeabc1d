package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.TreeView;
import com.obdelio.xmledit.model.ElementModel;
import com.obdelio.xmledit.styledgadget.Style;

public class StyledTreeView
    extends TreeView
    implements StyledElementView, StyledElementViewPart
{
    private Style style; // for Styled

    /**
     * The tree view starts collapsed.
     */
    public StyledTreeView(ElementModel element, Style style)
    {
	super(element);
	this.style = style;
        setCollapsed(true);
    }

    public Style getStyle()
    {
	return style;
    }

    /**
     * Ignores every parameter except the tree view settings from the factory. No labels or custom
     * content are used.
     */
    public void initView(ViewParameters param,
			 ViewParameters before, Style beforeStyle,
			 ViewParameters after, Style afterStyle,
			 StyledViewFactory vf)
    {
	super.setSettings(vf.getTreeViewSettings());
    }

    public boolean isCustomView()
    {
	return false;
    }

    public boolean isInlineView()
    {
	// Never inline, so ParagraphView places this view's gadgets outside paragraphs.
	return false;
    }

    // >>> StyledElementViewPart

    public StyledElementView getStyledElementView()
    {
	return this;
    }

    /**
     * The view is its own only part, so its role is always standard.
     */
    public int getRole()
    {
	return StyledElementViewPart.ROLE_STANDARD_VIEW;
    }

    // >>> Styled

    public void setStyle(Style style)
    {
	this.style = style;
    }
}
