package com.obdelio.xmledit.edit;

/**
 * The editing context (the text node of the dot, the selection) of a {@link MarkManager} has
 * changed.
 */
public class ContextChangeEvent
{
    private MarkManager source;

    public ContextChangeEvent(MarkManager source)
    {
        this.source = source;
    }

    public MarkManager getSource()
    {
        return source;
    }
}
