package com.obdelio.xmledit.guiutil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;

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

    /**
     * Returns the window holding the component (the component itself if it is a window), to
     * center dialogs on; returns the component when it is in no window.
     */
    public static Component getDialogAnchor(Component component)
    {
        Window window = getDialogOwner(component);
        return (window != null) ? window : component;
    }

    /**
     * Returns the window holding the component, or null.
     */
    public static Window getDialogOwner(Component component)
    {
        while (component != null && !(component instanceof Window)) {
            component = component.getParent();
        }
        return (Window) component;
    }

    /**
     * Sets the focusable property of the component and of all its descendants.
     */
    public static void setFocusable(Component component, boolean focusable)
    {
        component.setFocusable(focusable);
        if (component instanceof Container) {
            Component[] children = ((Container) component).getComponents();
            for (int i = 0; i < children.length; ++i) {
                setFocusable(children[i], focusable);
            }
        }
    }
}
