package com.obdelio.xmledit.guiutil;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Rectangle;

public class AWTUtil
{
    /**
     * Returns the nearest Frame among the component and its ancestors, or null if there is none or
     * the component is null.
     */
    public static Frame getFrame(Component component)
    {
        while (component != null) {
            if (component instanceof Frame) {
                return (Frame)component;
            }

            component = component.getParent();
        }

        return null;
    }

    /**
     * Grows <code>a</code> to include <code>b</code>. An empty <code>b</code> (or a null one) is
     * ignored; an empty <code>a</code> becomes a copy of <code>b</code>.
     */
    public static void union(Rectangle a, Rectangle b)
    {
        if (b == null || b.width <= 0 || b.height <= 0) {
            return;
        }

        if (a.width <= 0 || a.height <= 0) {
            a.setBounds(b);
        } else {
            a.add(b);
        }
    }
}
