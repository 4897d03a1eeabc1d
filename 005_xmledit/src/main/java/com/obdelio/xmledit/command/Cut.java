package com.obdelio.xmledit.command;

/**
 * Deletes the selection, as {@link Delete} does (same parameter), and puts its XML code (or
 * its text) in the clipboard.
 */
public class Cut extends Delete
{
    public Cut()
    {
        super(true);
    }
}
