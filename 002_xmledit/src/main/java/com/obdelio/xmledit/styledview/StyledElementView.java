package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.Styled;
import com.obdelio.xmledit.view.ElementView;

/**
 * The view of an element created by a {@link StyledViewFactory}.
 */
public interface StyledElementView extends ElementView, Styled, DisplayedView
{
    /**
     * Builds the gadgets of this view. The parameters of the ::before (start) and ::after (end)
     * labels and their styles may be null. A view may set to null the content of a label it has
     * placed itself.
     */
    void initView(ViewParameters parameters,
                  ViewParameters startParameters, Style startStyle,
                  ViewParameters endParameters, Style endStyle,
                  StyledViewFactory viewFactory);

    /**
     * Returns true when the view shows generated content instead of the views of the children.
     */
    boolean isCustomView();
}
