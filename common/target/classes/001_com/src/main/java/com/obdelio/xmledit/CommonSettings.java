package com.obdelio.xmledit;

import java.awt.Color;
import java.awt.Font;

/**
 * Public, mutable fields read directly by the views. The defaults are no padding, no border and
 * flat relief.
 */
public class CommonSettings
{
    public static final int RELIEF_FLAT   = 0;
    public static final int RELIEF_RAISED = 1;
    public static final int RELIEF_SUNKEN = 2;

    public CommonSettings()
    {
        background = Color.white;
        foreground = Color.black;
        font = new Font("SansSerif", Font.PLAIN, 12);

        pad = 0;
        // A null border color, or a pad of 1 or less, makes CharView draw no border.
        borderColor = null;
        borderRelief = RELIEF_FLAT;
    }

    public Color background;
    public Color foreground;
    public Font font;

    public int pad;
    public Color borderColor;
    public int borderRelief;
}
