/*
 * Hosts a tree of gadgets inside a Swing panel that has no layout manager. The panel creates a
 * RootGadget, takes the root's size plus its own insets as its size, paints and prints the root
 * shifted by those insets, and passes focus, key and mouse events to the root's EventDispatcher.
 * Gadgets that wrap real Components are kept in an array, so their Components become Swing
 * children and are moved into place before the children are painted. Popup menus built from
 * MenuSpec trees are shown through one reused JPopupMenu. Flags set while showing it keep input
 * events from the gadgets while it is open, and keep the event that opened it from JPanel's own
 * processing.
 */
package com.obdelio.xmledit.gadget;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * A JPanel which is a {@link GadgetHost}.
 */
public class
JGadgetPanel extends JPanel implements GadgetHost
{
    protected RootGadget root;
    protected EventDispatcher eventDispatcher;

    /**
     * Cleared by setEnabled(false); while false, gadgets get no events, but JPanel still processes
     * them.
     */
    private boolean dispatchEvents = true;

    /**
     * Never changed in place: each add or remove replaces it with a new array one element longer
     * or shorter.
     */
    private ComponentWrapper[] componentWrappers = new ComponentWrapper[0];

    private JPopupMenu popupMenu = null;
    /**
     * Set by showPopupMenu and cleared by the next processEvent, so the event whose dispatch
     * opened the menu skips super.processEvent.
     */
    private boolean popupMenuPopped = false;
    /**
     * Kept current by the popup listener; false while the menu is visible.
     */
    private boolean popupMenuHidden = true;

    /**
     * Scratch objects reused across calls; getInsets returns this same object, so its values are
     * overwritten on every call.
     */
    private Insets insets = new Insets(0, 0, 0, 0);
    private Rectangle rect = new Rectangle();
    private Point point = new Point();
    
    public
    JGadgetPanel()
    {
        // Null layout: wrapped components are placed by their wrappers; true requests double
        // buffering.
        super(null, true);

        // createRootGadget is overridable and runs inside this constructor, so an override runs
        // before the subclass's own fields are initialized.
        root = createRootGadget();
        eventDispatcher = root.getEventDispatcher();
        // Enabling these masks makes processEvent receive such events even when no listeners are
        // registered.
        enableEvents(AWTEvent.FOCUS_EVENT_MASK |
                     AWTEvent.KEY_EVENT_MASK | 
                     AWTEvent.MOUSE_EVENT_MASK | 
                     AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }

    protected RootGadget
    createRootGadget()
    {
        return new RootGadget(this);
    }

    /**
     * Gets the root gadget.
     */
    public RootGadget
    getRoot()
    {
        return root;
    }

    /**
     * Finds the deepest gadget at location (x, y).
     * @param x x-coordinate, in this, of a pixel
     * @param y y-coordinate, in this, of a pixel
     * @return the gadget found; null if none was found
     */
    public Gadget
    findGadgetAt(int x, int y)
    {
        // Reuses the shared point, which findGadgetAt(Point) then shifts in place.
        point.x = x;
        point.y = y;
        return findGadgetAt(point);
    }

    /**
     * Finds the deepest gadget at location <i>point</i>.
     * @return the gadget found; null if none was found
     */
    public Gadget
    findGadgetAt(Point point)
    {
        // Converts panel coordinates to root coordinates in the caller's Point; with left inset 5
        // and top inset 3, (20, 10) becomes (15, 7).
        Insets insets = getInsets();
        point.x -= insets.left;
        point.y -= insets.top;
        return root.findGadgetAt(point);
    }

    // ---------------------------------------------------------------

    public void
    setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        // Only gadget dispatch is switched off here; JPanel's processing is unaffected.
        dispatchEvents = enabled;
    }

    public Insets
    getInsets()
    {
        /*
          Reuses the same Insets at each call.
        */
        return super.getInsets(insets);
    }

    public Dimension
    getMinimumSize()
    {
        // Minimum and maximum both equal the preferred size, so containers keep the panel exactly
        // at the root's size plus insets.
        return getPreferredSize();
    }
    
    public Dimension
    getMaximumSize()
    {
        return getPreferredSize();
    }
    
    public Dimension
    getPreferredSize()
    {
        // A 200x100 root with insets of 2 on every side gives 204x104.
        Dimension dim = new Dimension();
        root.getSize(dim);

        Insets insets = getInsets();
        dim.width += insets.left + insets.right;
        dim.height += insets.top + insets.bottom;

        return dim;
    }

    protected void
    paintComponent(Graphics g)
    {
        super.paintComponent(g);

        Insets insets = getInsets();
        // The root paints from its own origin; translating places it inside the border, and
        // undoing the translation restores panel coordinates for later painting.
        g.translate(insets.left, insets.top);
        root.paint(g);
        g.translate(-insets.left, -insets.top);
    }

    protected void
    paintChildren(Graphics g)
    {
        /*
          Update the location of each wrapped Component which intersects
          the clip before painting the children.
        */
        Rectangle clip = g.getClipBounds();
        // Only wrappers whose component bounds overlap the clip are updated; a null clip updates
        // all. The test is strict, so bounds that only touch the clip's edge are skipped.
        final int count = componentWrappers.length;

        for (int i = 0; i < count; ++i) {
            ComponentWrapper wrapper = componentWrappers[i];
            wrapper.getComponent().getBounds(rect);

            if (clip == null || 
                ((rect.x < clip.x + clip.width) && 
                 (rect.y < clip.y + clip.height) && 
                 (rect.x + rect.width > clip.x) && 
                 (rect.y + rect.height > clip.y))) {
                wrapper.updateComponentLocation();
            }
        }

        // Runs after the location updates so Swing paints the components where their wrappers now
        // place them.
        super.paintChildren(g);
    }

    protected void
    printComponent(Graphics g)
    {
        Insets insets = getInsets();
        g.translate(insets.left, insets.top);
        root.print(g);
        g.translate(-insets.left, -insets.top);
    }
    
    protected void
    processEvent(AWTEvent e)
    {
        if (dispatchEvents) {
            // Input events are not dispatched while the popup menu is shown.
            if (popupMenuHidden || !(e instanceof InputEvent)) {
                // While the popup is visible, key and mouse events are withheld from the gadgets,
                // but focus events still pass.
                eventDispatcher.dispatchEvent(e);
            }
        }

        // Must be checked after dispatching, since showMenu called during that dispatch sets this
        // flag.
        if (popupMenuPopped) {
            // The event which popped the menu is not passed to
            // JPanel.processEvent.
            popupMenuPopped = false;
        } else {
            super.processEvent(e);
        }
    }

    public void
    gadgetAdded(Gadget gadget)
    {
        // A container's children are walked recursively, so every wrapper anywhere in an added
        // subtree is registered.
        if (gadget instanceof ComponentWrapper) {
            addComponentWrapper((ComponentWrapper) gadget);
        } else if (gadget instanceof GadgetContainer) {
            Gadget children[] = ((GadgetContainer) gadget).getChildren();
            for (int i = 0; i < children.length; ++i) {
                gadgetAdded(children[i]);
            }
        }
    }

    public void
    gadgetRemoved(Gadget gadget)
    {
        if (gadget instanceof ComponentWrapper) {
            removeComponentWrapper((ComponentWrapper) gadget);
        } else if (gadget instanceof GadgetContainer) {
            Gadget children[] = ((GadgetContainer) gadget).getChildren();
            for (int i = 0; i < children.length; ++i) {
                gadgetRemoved(children[i]);
            }
        }
    }

    private void
    addComponentWrapper(ComponentWrapper wrapper)
    {
        // With no existing wrappers, only the new slot is filled and no copy is needed.
        ComponentWrapper tmp[] = new 
            ComponentWrapper[componentWrappers.length + 1];
        
        if (componentWrappers.length > 0) {
            // Copy componentWrappers to tmp.
            System.arraycopy(componentWrappers, 0,
                             tmp, 0, componentWrappers.length);
        }

        tmp[componentWrappers.length] = wrapper;
        componentWrappers = tmp;

        // Adding the Component makes it a Swing child, so paintChildren paints it.
        add(wrapper.getComponent());
    }

    private void
    removeComponentWrapper(ComponentWrapper wrapper)
    {
        // Identity search; a wrapper not found is ignored, so a second removal does nothing.
        int i = 0;
        while (i < componentWrappers.length &&
               componentWrappers[i] != wrapper) {
            ++i;
        }
        if (i == componentWrappers.length) {
            return;
        }

        ComponentWrapper tmp[] = new 
            ComponentWrapper[componentWrappers.length - 1];

        if (i > 0) {
            // Copy componentWrappers[0..i-1] to tmp[0..i-1].
            System.arraycopy(componentWrappers, 0, tmp, 0, i);
        }

        // Copy componentWrappers[i+1..n-1] to tmp[i..].
        int off0 = i + 1;
        // With four wrappers and i = 1, tmp[0] gets w0 and w2, w3 move to tmp[1..2].
        int n = componentWrappers.length - off0;
        if (n > 0) {
            System.arraycopy(componentWrappers, off0, tmp, i, n);
        }

        componentWrappers = tmp;

        remove(wrapper.getComponent());
    }
    
    /**
     * @param visibleRect a Rectangle in this
     */
    public void
    getVisibleRectangle(Rectangle visibleRect)
    {
        // Fills visibleRect with the part of the panel visible through its ancestors, in panel
        // coordinates, insets included.
        computeVisibleRect(visibleRect);
    }

    /**
     * @param x the x-coordinate of the top-left corner of the area in this
     * @param y the y-coordinate of the top-left corner of the area in this
     * @param width the width of the area
     * @param height the height of the area
     */
    public void
    makeRectangleVisible(int x, int y, int width, int height)
    {
        rect.x = x;
        rect.y = y;
        rect.width = width;
        rect.height = height;
        // Reuses rect; scrollRectToVisible forwards the request to ancestors such as an enclosing
        // viewport.
        scrollRectToVisible(rect);
    }

    public void
    showMenu(MenuSpec menu, int x, int y, ActionListener handler)
    {
        // getPopupMenu removes the previous items, so the menu is rebuilt from the spec each time.
        final JPopupMenu popup = getPopupMenu();
        JMenuItem menuItem;

        final MenuItemSpec items[] = menu.items;
        for (int i = 0; i < items.length; ++i) {
            final MenuItemSpec item = items[i];
            // The MenuSpec test comes first, so a MenuSpec with a null label still becomes a
            // submenu rather than a separator.
            if (item instanceof MenuSpec) {
                final JMenu subMenu = new JMenu(item.label);
                popup.add(subMenu);
                subMenu.setEnabled(item.enabled);
                addMenuItems(subMenu, (MenuSpec) item, handler);
            } else if (item.label == null) {
                popup.addSeparator();
            } else {
                menuItem = popup.add(item.label);
                addAction(menuItem, item, handler);
            }
        }

        // Coordinates are in panel space; RootGadget.showMenu adds the insets before calling here.
        showPopupMenu(x, y);
    }

    /**
     * Applies the same item rules as showMenu to a submenu, recursing for nested MenuSpecs.
     */
    private static void
    addMenuItems(JMenu popup, MenuSpec menu, ActionListener handler)
    {
        JMenuItem menuItem;

        final MenuItemSpec items[] = menu.items;
        for (int i = 0; i < items.length; ++i) {
            final MenuItemSpec item = items[i];
            if (item instanceof MenuSpec) {
                final JMenu subMenu = new JMenu(item.label);
                popup.add(subMenu);
                subMenu.setEnabled(item.enabled);
                addMenuItems(subMenu, (MenuSpec) item, handler);
            } else if (item.label == null) {
                popup.addSeparator();
            } else {
                menuItem = popup.add(item.label);
                addAction(menuItem, item, handler);
            }
        }
    }

    /**
     * Shows the item's shortcut and enabled state. An item with a Command runs it on the
     * handler, which is then the Gadget showing the menu; an item with only a parameter sends
     * the parameter to the handler as ActionCommand.
     */
    private static void
    addAction(JMenuItem menuItem, final MenuItemSpec item,
              final ActionListener handler)
    {
        if (item.shortcut != null) {
            // Label "Copy" with shortcut "Ctrl+C" becomes "Copy   Ctrl+C".
            menuItem.setText(item.label + "   " + item.shortcut);
        }
        menuItem.setEnabled(item.enabled);
        // The handler is cast to Gadget, and the command runs only if prepareCommand returns true,
        // with -1 for both coordinate arguments.
        if (item.command != null) {
            menuItem.addActionListener(new ActionListener() {
                    public void
                    actionPerformed(ActionEvent e)
                    {
                        Gadget gadget = (Gadget) handler;
                        if (item.command.prepareCommand(gadget, item.parameter, -1, -1)) {
                            item.command.executeCommand(gadget, item.parameter, -1, -1);
                        }
                    }
                });
        } else if (item.parameter != null) {
            // An item with neither a command nor a parameter does nothing when chosen.
            menuItem.setActionCommand(item.parameter);
            menuItem.addActionListener(handler);
        }
    }

    protected JPopupMenu
    getPopupMenu()
    {
        // Created once with a listener that keeps popupMenuHidden current; later calls reuse it
        // after clearing its items.
        if (popupMenu == null) {
            popupMenu = new JPopupMenu();
            popupMenu.addPopupMenuListener(new PopupMenuListener() {
                    public void
                    popupMenuWillBecomeVisible(PopupMenuEvent e)
                    {
                        popupMenuHidden = false;
                    }
                    
                    public void
                    popupMenuWillBecomeInvisible(PopupMenuEvent e)
                    {
                        popupMenuHidden = true;
                    }
                    
                    public void
                    popupMenuCanceled(PopupMenuEvent e)
                    {  
                    }
                });
        } else {
            popupMenu.removeAll();
        }

        return popupMenu;
    }

    protected void
    showPopupMenu(int x, int y)
    {
        // Needs getPopupMenu to have run first, because popupMenu is null until then.
        popupMenu.show(this, x, y);
        popupMenuPopped = true;
    }
}
