package com.obdelio.xmledit.guiutil;

import java.awt.Component;
import java.awt.Frame;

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
}
