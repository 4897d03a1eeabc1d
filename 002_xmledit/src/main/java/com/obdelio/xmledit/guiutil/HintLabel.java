package com.obdelio.xmledit.guiutil;

import java.awt.Font;

import javax.swing.UIManager;

/**
 * A hint shown below a field: its text in a smaller font and a dimmed color.
 */
public class HintLabel extends MultiLineJLabel
{
    public HintLabel(String text)
    {
        super(text);
        Font font = getLabelFont();
        setFont(font.deriveFont(Math.max(10f, font.getSize2D() - 2)));
        setForeground(UIManager.getColor("Label.disabledForeground"));
    }
}
