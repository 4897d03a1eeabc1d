package com.obdelio.xmledit.edit;

/**
 * Listens to the marks of a {@link MarkManager}.
 */
public interface MarkChangeListener
{
    void markChanged(MarkChangeEvent event);
}
