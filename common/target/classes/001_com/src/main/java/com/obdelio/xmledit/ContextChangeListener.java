package com.obdelio.xmledit;

public interface ContextChangeListener
{
    /**
     * Caret triggers this when point changes text, a selection appears or disappears, or point or
     * mark is removed.
     */
    void contextChanged(ContextChangeEvent event);
}
