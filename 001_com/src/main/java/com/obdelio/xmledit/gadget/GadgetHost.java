package com.obdelio.xmledit.gadget;

import java.awt.Rectangle;
import java.awt.event.ActionListener;

/**
 * Defines the capabilities of any Swing container which is able
 * to host Gadget's.
 */
public interface GadgetHost {
    /**
     * Implemented by the Container returned by getPanel(); gadget and printer code cast that panel
     * to this type.
     */
    public RootGadget getRoot();
   
    public void gadgetAdded(Gadget gadget);
    public void gadgetRemoved(Gadget gadget);
    public void revalidate();

    public void getVisibleRectangle(Rectangle rectangle);
    public void makeRectangleVisible(int x, int y, int width, int height);

    public void showMenu(MenuSpec menu, int x, int y, ActionListener actor);
}
