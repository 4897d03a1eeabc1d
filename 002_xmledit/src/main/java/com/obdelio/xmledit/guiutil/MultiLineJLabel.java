/*
 * Turns label text containing newlines into HTML so that a JLabel shows it on several lines. Both
 * the constructor and setText pass the text through toHTML. The static getters read the current
 * look and feel's label font and color.
 */
package com.obdelio.xmledit.guiutil;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.UIManager;

/**
 * A label whose text may hold several lines separated by newlines.
 */
public class MultiLineJLabel extends JLabel
{
    public MultiLineJLabel(String text)
    {
        super(toHTML(text));
    }

    public void setText(String text)
    {
        super.setText(toHTML(text));
    }

    private static String toHTML(String text)
    {
        // Only text holding a newline is converted, with markup characters escaped; e.g. "a<b\nc"
        // becomes "<html>a&lt;b<br>c".
        if (text == null || text.indexOf('\n') < 0) {
            return text;
        }
        StringBuilder b = new StringBuilder("<html>");
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            switch (c) {
            case '<': b.append("&lt;"); break;
            case '>': b.append("&gt;"); break;
            case '&': b.append("&amp;"); break;
            case '\n': b.append("<br>"); break;
            default: b.append(c);
            }
        }
        return b.toString();
    }

    public static Font getLabelFont()
    {
        return UIManager.getFont("Label.font");
    }

    public static Color getLabelForeground()
    {
        return UIManager.getColor("Label.foreground");
    }
}
