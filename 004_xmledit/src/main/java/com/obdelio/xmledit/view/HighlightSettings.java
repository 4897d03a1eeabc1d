package com.obdelio.xmledit.view;

import java.awt.Color;

/**
 * Settings shared by the highlights of one kind.
 */
public class HighlightSettings
{
    public Color color = Color.black;
}
