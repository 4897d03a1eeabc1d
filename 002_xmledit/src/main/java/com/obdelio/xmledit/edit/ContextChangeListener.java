package com.obdelio.xmledit.edit;

public interface ContextChangeListener
{
    /**
     * Called when the dot changes text node, when a selection appears or disappears, and when a
     * command asks for it ({@link MarkManager#notifyContextChangeListeners}).
     */
    void contextChanged(ContextChangeEvent event);
}
