package com.obdelio.xmledit.command;

/**
 * Replaces the selected node range (or text range) by a new element containing it, even when
 * a single element is selected. Same parameter as {@link Convert}.
 */
public class Wrap extends Convert
{
    public Wrap()
    {
        super(true);
    }
}
