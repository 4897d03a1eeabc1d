package com.obdelio.xmledit.guiutil;

/**
 * Where a tool window is placed over the window it belongs to, read like the keys of a numeric
 * keypad.
 */
public interface ToolPosition
{
    int BOTTOM_LEFT = 1;
    int BOTTOM = 2;
    int BOTTOM_RIGHT = 3;
    int LEFT = 4;
    int CENTER = 5;
    int RIGHT = 6;
    int TOP_LEFT = 7;
    int TOP = 8;
    int TOP_RIGHT = 9;
}
