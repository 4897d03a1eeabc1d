package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.ElementView;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.Styled;

/**
 * A StyledElementView always implements Styled.
 */
public interface StyledElementView
    extends ElementView, Styled
{
    /**
     * before and after may be null. ParagraphView clears the content of labels it places itself.
     */
    void initView(ViewParameters param,
		  ViewParameters before, Style beforeStyle,
		  ViewParameters after, Style afterStyle,
		  StyledViewFactory vf);

    boolean isCustomView();

    /**
     * When false, ParagraphView keeps this view's gadgets out of paragraphs.
     */
    boolean isInlineView();
}
