package com.obdelio.xmledit;

/**
 * Carries only the document view whose editing context changed.
 */
public class ContextChangeEvent
{
    public ContextChangeEvent(DocumentView dv)
    {
        source = dv;
    }

    public DocumentView getSource()
    {
        return source;
    }

    private DocumentView source;
}
