package com.obdelio.xmledit.guiutil;

/**
 * Side of the pane a tab sits on. Any value other than these four is painted as TOP.
 */
public interface TabConstants
{
    int TOP    = 0;
    int RIGHT  = 1;
    int BOTTOM = 2;
    int LEFT   = 3;
}
