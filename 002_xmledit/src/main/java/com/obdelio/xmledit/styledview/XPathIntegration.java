package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.edit.SimpleExprContext;

/**
 * The context in which the xpath() values of a style sheet are evaluated.
 */
public class XPathIntegration extends SimpleExprContext
{
    public XPathIntegration(StyledViewFactory viewFactory)
    {
    }
}
