/*
 * Shows a set of tabs split into a start group and an end group. Each group has its own framed
 * content area and its own strip of tab headers, and when both groups have tabs the two frames sit
 * side by side or stacked, with a draggable separator between them. The public methods edit the
 * tabs array and the selection flags, then call refresh, revalidate or repaint. The nested Layout
 * writes every frame, separator, tab-area and button rectangle into this pane's int fields, and
 * painting, tooltips and MouseHandler hit-testing all read those fields back. After each add,
 * remove or move, checkSelected leaves one selected, visible tab in every non-empty group and
 * reports changes to ItemListeners. When a group's headers do not fit its strip, an arrow button
 * after the last visible header opens a popup menu of that group's tabs.
 */
package com.obdelio.xmledit.guiutil;

import com.obdelio.xmledit.util.PlatformUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;
import javax.swing.event.EventListenerList;
import javax.swing.event.MouseInputAdapter;

/**
 * A tabbed split pane.
 */
public class TabbedSplitPane
    extends JComponent
    implements ItemSelectable, TabConstants
{
    /**
     * Replaced by a new array on every add or remove instead of being edited in place. Its order
     * is both the header order within each group and the Swing child order, because addTab inserts
     * the component at the same index and removeTab removes child index for index.
     */
    protected Tab[] tabs;

    /**
     * Side code shared with Tab.side: 0 top, 1 right, 2 bottom, 3 left. Any value other than 1, 2
     * or 3 is handled like 0 by the switch statements.
     */
    private int tabPlacement;
    /**
     * True lays the two frames out left and right with an upright separator between them. False
     * stacks them top and bottom. It only matters while both groups have tabs.
     */
    private boolean verticalSplit;

    /**
     * Each ratio is kept in 0..1 by its setter. verticalRatio applies to side-by-side frames and
     * horizontalRatio to stacked ones. Layout flips the share when the start frame is on the right
     * or at the bottom, so each ratio is always the start frame's share of the length left after
     * the separator.
     */
    private double horizontalRatio, verticalRatio;

    /**
     * Only changes tabSide's answer when the pane is not split. There it decides whether a lone
     * end group's headers sit on the side opposite the placement or on the placement side itself.
     */
    private boolean endTabAtOppositeSide;
    
    /**
     * Holds only ItemListener entries, stored as class/listener pairs; fireItemStateChanged walks
     * those pairs.
     */
    private EventListenerList listenerList =
        new EventListenerList();

    // Tab area #0.

    private int startTabAreaX, startTabAreaY, 
        startTabAreaW, startTabAreaH;

    /**
     * Overflow arrow button of the start group. relayoutTabs gives it a nonzero size only when
     * some start headers do not fit, and the paint, cursor and popup code treat width 0 as no
     * button.
     */
    private int startButtonX, startButtonY,
        startButtonW, startButtonH;
    
    /**
     * Bordered rectangle that holds the start group's components. Each component is placed inside
     * it, inset by COMPONENT_MARGIN on every side.
     */
    private int startFrameX, startFrameY, startFrameW, startFrameH;

    // Separator.

    private int separatorX, separatorY, separatorW, separatorH;

    // Tab area #1.
    
    private int endTabAreaX, endTabAreaY, endTabAreaW, endTabAreaH;

    /**
     * End group counterpart of the start button rectangle, zero while every end header fits.
     */
    private int endButtonX, endButtonY,
        endButtonW, endButtonH;

    /**
     * End group frame. It takes the whole frame area when only end tabs exist and stays all zero
     * when the group is empty.
     */
    private int endFrameX, endFrameY, endFrameW, endFrameH;

    // Mouse cursor.

    private static Cursor normalCursor = null;
    /**
     * Shared by all instances and created once by the first constructor. Each is either a custom
     * image cursor or, when createCursor cannot build one, a predefined cursor.
     */
    private static Cursor verticalResizeCursor = null;
    private static Cursor horizontalResizeCursor = null;
    private static Cursor clickButtonCursor = null;

    /**
     * Pixel sizes for the overflow button. relayoutTabs shortens a group's tab area by BUTTON_GAP
     * plus the button size (5 + 15 = 20) when it needs the button.
     */
    private static final int BUTTON_GAP = 5;
    private static final int BUTTON_WIDTH = 15;
    private static final int BUTTON_HEIGHT = 15;
    /**
     * Added twice (once per side) to preferred sizes and subtracted twice from frame bounds when
     * components are placed, so each component sits 3 pixels inside its frame border.
     */
    private static final int COMPONENT_MARGIN = 3;
    /**
     * Also the gap that Layout subtracts from the frame length before applying a ratio, whenever
     * both groups are present.
     */
    private static final int SEPARATOR_THICKNESS = 5;

    /**
     * Evaluated once at class load. Text antialiasing hints are applied in paintComponent only
     * when the swing.aatext property is the string "true" and PlatformUtil does not report macOS.
     */
    private static boolean ANTIALIAS_TEXT = 
        !PlatformUtil.IS_MAC_OS &&
        "true".equals(System.getProperty("swing.aatext"));

    // Constructor --------------------------------------------------

    public TabbedSplitPane()
    {
        super();

        tabs = new Tab[0];
        tabPlacement = 0;
        verticalSplit = false;
        horizontalRatio = verticalRatio = 0.5;
        endTabAtOppositeSide = true;

        // Layout keeps no component list of its own; it reads pane.tabs directly on every size
        // query and layout pass.
        setLayout(new Layout());
        setFont(UIManager.getFont("TabbedPane.font"));
        // Any non-null tooltip text registers the component with Swing's ToolTipManager, so
        // getToolTipText(MouseEvent) is consulted. The text set here is never shown, because the
        // override returns per-tab text or null.
        setToolTipText("(dynamic)");

        // A null normalCursor marks the static cursors as not yet created, so only the first pane
        // built pays for loading the images.
        if (normalCursor == null) {
            normalCursor = Cursor.getDefaultCursor();

            // The platform's preferred size for a 16x16 request decides, inside createCursor,
            // whether an image is used as is, centred on a larger canvas, or replaced by a
            // predefined cursor.
            Toolkit tk = getToolkit();
            Dimension n = 
                tk.getBestCursorSize(16, 16);

            verticalResizeCursor = createCursor(
                tk, n.width, n.height, 
                "verticalResizeCursor.gif", 7, 7,
                "verticalResizeTabbedSplitPane",
                Cursor.E_RESIZE_CURSOR);

            horizontalResizeCursor = createCursor(
                tk, n.width, n.height, 
                "horizontalResizeCursor.gif", 7, 7,
                "horizontalResizeTabbedSplitPane",
                Cursor.N_RESIZE_CURSOR);

            clickButtonCursor = createCursor(
                tk, n.width, n.height, 
                "clickButtonCursor.gif", 0, 2,
                "clickButtonInTabbedSplitPane",
                Cursor.CROSSHAIR_CURSOR);
        }
    
        setCursor(normalCursor);

        // One handler object serves both listener types, because a press starts state (button
        // target or separator drag) that later drag and release events must see.
        MouseHandler mouseHandler = new MouseHandler(this);
        addMouseListener(mouseHandler);
        addMouseMotionListener(mouseHandler);
    }

    /**
     * Builds a cursor from a 16x16 image resource. If the platform size is exactly 16x16 the image
     * is used directly. If it is larger in both directions, the image is centred on a transparent
     * canvas of that size and the hotspot is moved by the same offset. A smaller size, or a null
     * result from ImageResource.get, falls back to the predefined cursor of cursorType.
     */
    private static final Cursor createCursor(
        Toolkit toolkit, int width, int height,
        String baseName, int hotSpotX, int hotSpotY,
        String name, int cursorType)
    {
        Image image = null;
        Point hotSpot = null;

        if (width == 16 && height == 16) {
            image = ImageResource.get(TabbedSplitPane.class, baseName);

            if (image != null) {
                hotSpot = new Point(hotSpotX, hotSpotY);
            }
        } else if (width >= 16 && height >= 16) {
            image = ImageResource.get(TabbedSplitPane.class, baseName);

            // Worked example for a 32x32 platform size: the offsets are (32-16)/2 = 8, so the
            // image is drawn at (8,8) and a hotspot of (7,7) becomes (15,15). Odd extra space
            // rounds down, leaving the extra pixel on the right or bottom.
            if (image != null) {
                // Center image inside bounds.

                int offsetX = (width - 16) / 2;
                int offsetY = (height - 16) / 2;

                BufferedImage newImage =
                    new BufferedImage(width, height,
                                      BufferedImage.TYPE_INT_ARGB);
                Graphics g2 = newImage.getGraphics();
                g2.drawImage(image, offsetX, offsetY, null);
                g2.dispose();
                image = newImage;

                hotSpot = new Point(hotSpotX + offsetX,
                                    hotSpotY + offsetY);
            }
        }

        // image is null both when the resource lookup returned null and when the platform size was
        // below 16 in either direction.
        if (image != null) {
            return toolkit.createCustomCursor(image, hotSpot, name);
        } else {
            return Cursor.getPredefinedCursor(cursorType);
        }
    }

    // Tabs ---------------------------------------------------------

    public void setTabPlacement(int tabPlacement)
    {
        // Tab sides depend on the placement, so a change goes through refresh rather than a plain
        // revalidate. Setting the same value again does nothing.
        if (this.tabPlacement != tabPlacement) {
            this.tabPlacement = tabPlacement;
            refresh();
        }
    }

    /**
     * Sides are recomputed before revalidate because Layout reads tab.side when sizing strips.
     * Reversing these steps would lay out tabs on their old sides.
     */
    private void refresh()
    {
        updateTabSides();
        revalidate();
        repaint();
    }

    private void updateTabSides()
    {
        for (int i = 0; i < tabs.length; ++i) {
            Tab tab = tabs[i];
            tab.side = tabSide(tab.atStart);
        }
    }

    // Sides: 0 = top, 1 = right, 2 = bottom, 3 = left.
    private int tabSide(boolean atStart)
    {
        // Worked through case by case, the two branches below give the same side whenever both
        // groups have tabs. When frames run along the header strip (top or bottom placement with
        // side-by-side frames, or left or right placement with stacked frames), both groups use
        // the placement side; otherwise the end group uses the opposite side.
        boolean split = isSplit();

        // This branch differs from the other only when the pane is not split: for placement 0, a
        // lone end group gets side 2 here and side 0 in the else branch.
        if (endTabAtOppositeSide) {
            switch (tabPlacement) {
            case 1:
                if (!verticalSplit && split) {
                    return 1;
                } else {
                    return atStart ? 1 : 3;
                }

            case 2:
                if (verticalSplit && split) {
                    return 2;
                } else {
                    return atStart ? 2 : 0;
                }

            case 3:
                if (!verticalSplit && split) {
                    return 3;
                } else {
                    return atStart ? 3 : 1;
                } 

            default:
                if (verticalSplit && split) {
                    return 0;
                } else { 
                    return atStart ? 0 : 2;
                }
            }
        } else {
            // Here a pane that is not split keeps every header on the placement side, whichever
            // group the tabs belong to.
            switch (tabPlacement) {
            case 1:
                if (split && verticalSplit) {
                    return atStart ? 1 : 3;
                } else {
                    return 1;
                }

            case 2:
                if (split && !verticalSplit) {
                    return atStart ? 2 : 0;
                } else {
                    return 2;
                }

            case 3:
                if (split && verticalSplit) {
                    return atStart ? 3 : 1;
                } else {
                    return 3;
                }

            default:
                if (split && !verticalSplit) {
                    return atStart ? 0 : 2;
                } else {
                    return 0;
                }
            }
        }
    }

    /**
     * True only when at least one tab is in each group. With no tabs, or with all tabs in one
     * group, it is false and Layout gives the whole area to a single frame.
     */
    public boolean isSplit()
    {
        boolean hasStart = false, hasEnd = false;

        for (int i = 0; i < tabs.length; ++i) {
            Tab tab = tabs[i];

            if (tab.atStart) {
                hasStart = true;
            } else {
                hasEnd = true;
            }
        }

        return hasStart && hasEnd;
    }

    public int getTabPlacement()
    {
        return tabPlacement;
    }

    /**
     * Left and right placements (1 and 3) make header strips run top to bottom. isVisibleTab,
     * relayoutTabs and the drag minimum use this to pick which axis to measure. Every side tabSide
     * returns lies on the same axis as the placement.
     */
    public boolean isVerticalTabPlacement()
    {
        switch (tabPlacement) {
        case 1:
        case 3:
            return true;

        default:
            return false;
        }
    }

    public void setVerticalSplit(boolean verticalSplit)
    {
        if (this.verticalSplit != verticalSplit) {
            this.verticalSplit = verticalSplit;
            refresh();
        }
    }

    public boolean isVerticalSplit()
    {
        return verticalSplit;
    }

    /**
     * Out-of-range values are clamped, so 1.4 is stored as 1.0 and -0.2 as 0.0. Only sizes change,
     * not tab sides, so a revalidate is enough without refresh.
     */
    public void setHorizontalRatio(double horizontalRatio)
    {
        if (horizontalRatio < 0) {
            horizontalRatio = 0.0;
        } else if (horizontalRatio > 1) {
            horizontalRatio = 1.0;
        }

        if (this.horizontalRatio != horizontalRatio) {
            this.horizontalRatio = horizontalRatio;
            revalidate();
            repaint();
        }
    }

    public double getHorizontalRatio()
    {
        return horizontalRatio;
    }

    public void setVerticalRatio(double verticalRatio)
    {
        if (verticalRatio < 0) {
            verticalRatio = 0.0;
        } else if (verticalRatio > 1) {
            verticalRatio = 1.0;
        }

        if (this.verticalRatio != verticalRatio) {
            this.verticalRatio = verticalRatio;
            revalidate();
            repaint();
        }
    }

    public double getVerticalRatio()
    {
        return verticalRatio;
    }

    /**
     * The flag feeds tabSide, so a change must recompute every tab's side through refresh.
     */
    public void setEndTabAtOppositeSide(boolean endTabAtOppositeSide)
    {
        if (endTabAtOppositeSide != this.endTabAtOppositeSide) {
            this.endTabAtOppositeSide = endTabAtOppositeSide;
            refresh();
        }
    }

    public boolean isEndTabAtOppositeSide()
    {
        return endTabAtOppositeSide;
    }

    public void addTab(Tab tab)
    {
        addTab(tab, tabs.length);
    }

    /**
     * index may be 0 through getTabCount(). Outside that range, System.arraycopy throws before
     * tabs or the container is touched. Example: inserting T at 1 into [A,B,C] copies A, then
     * copies the n = 2 tabs B and C one slot later, giving [A,T,B,C].
     */
    public void addTab(Tab tab, int index)
    {
        // 1. Update array.

        Tab[] array = new Tab[tabs.length + 1];

        if (index > 0) {
            System.arraycopy(tabs, 0, array, 0, index);
        }

        int n = tabs.length - index;

        if (n > 0) {
            System.arraycopy(tabs, index, array, index + 1, n);
        }

        // 2. Update this.

        array[index] = tab;		    

        // The new tab starts unselected and hidden. checkSelected then selects it only if its
        // group had no selected tab, which fires a SELECTED event.
        tab.pane = this;
        tab.selected = false;
        tab.component.setVisible(false);

        tabs = array;

        // Container.addImpl is called directly because every public add overload here throws.
        // Using the same index keeps child order matched to tabs, which removeTab(int) relies on
        // when it calls remove(index).
        super.addImpl(tab.component, null, index);

        // 3. Cleanup and sync.

        tabsChanged();
    }

    /**
     * Selection is repaired before refresh so that visibility flags are final when the layout
     * runs. refresh is needed because adding, removing or moving a tab can change isSplit and so
     * every tab's side.
     */
    private void tabsChanged()
    {
        checkSelected();
        refresh();
    }

    /**
     * A single pass over the tabs handles both groups. In each group the first selected tab is
     * kept, and every later selected tab is cleared, hidden and reported as DESELECTED. Example:
     * start group [A selected, B selected, C] leaves only A selected. A group with tabs but no
     * selection gets its first tab selected. Empty groups are left alone.
     */
    private void checkSelected()
    {
        Tab firstTabAtStart = null, selectedTabAtStart = null;
        Tab firstTabAtEnd = null, selectedTabAtEnd = null;

        for (int i = 0; i < tabs.length; ++i) {
            Tab tab = tabs[i];

            if (tab.atStart) {
                if (firstTabAtStart == null) {
                    firstTabAtStart = tab;
                }

                if (tab.selected) {
                    if (selectedTabAtStart == null) {
                        selectedTabAtStart = tab;
                    } else {
                        tab.selected = false;
                        tab.component.setVisible(false);
                        tabDeselected(tab);
                    }
                }
            } else {
                if (firstTabAtEnd == null) {
                    firstTabAtEnd = tab;
                }

                if (tab.selected) {
                    if (selectedTabAtEnd == null) {
                        selectedTabAtEnd = tab;
                    } else {
                        tab.selected = false;
                        tab.component.setVisible(false);
                        tabDeselected(tab);
                    }
                }
            }
        }

        // Runs after the loop so that a kept selection anywhere in the group takes priority over
        // picking the first tab.
        if (firstTabAtStart != null && selectedTabAtStart == null) {
            firstTabAtStart.selected = true;
            firstTabAtStart.component.setVisible(true);
            tabSelected(firstTabAtStart);
        }

        if (firstTabAtEnd != null && selectedTabAtEnd == null) {
            firstTabAtEnd.selected = true;
            firstTabAtEnd.component.setVisible(true);
            tabSelected(firstTabAtEnd);
        }
    }

    /**
     * A tab not in this pane is ignored silently, with no exception and no event.
     */
    public void removeTab(Tab tab)
    {
        int index = indexOfTab(tab);

        if (index < 0) {
            return;
        }

        removeTab(index);
    }

    public int indexOfTab(Tab tab)
    {
        for (int i = 0; i < tabs.length; ++i) {
            if (tab == tabs[i]) {
                return i;
            }
        }

        return -1;
    }

    /**
     * An out-of-range index throws at the array read before anything changes. No DESELECTED event
     * is sent for the removed tab. If it was its group's selection, tabsChanged selects the first
     * remaining tab in that group. The removed Tab object is returned with pane cleared.
     */
    public Tab removeTab(int index)
    {
        // 1. Update array and this.

        Tab tab = tabs[index];
        tab.pane = null;

        Tab[] array = new Tab[tabs.length - 1];

        if (index > 0) {
            System.arraycopy(tabs, 0, array, 0, index);
        }

        // Example: removing index 1 from [A,B,C] copies A, then i = 2 and n = 1 copy C into slot
        // 1, giving [A,C].
        int i = index + 1;
        int n = tabs.length - i;

        if (n > 0) {
            System.arraycopy(tabs, i, array, index, n);
        }

        tabs = array;

        // Container.remove(int) is not overridden, unlike remove(Component), which throws. It
        // drops the child at the same index because children were inserted in tabs order.
        remove(index);

        // 2. Cleanup and sync.

        tabsChanged();

        return tab;
    }

    /**
     * Unlike removeTab, this sends no item events and does not call refresh. revalidate is still
     * enough for the next layout pass to reset all rectangles for an empty pane.
     */
    public void removeAllTabs()
    {
        if (tabs.length == 0) {
            return;
        }

        tabs = new Tab[0];

        removeAll();

        revalidate();
        repaint();
    }

    public int getTabCount()
    {
        return tabs.length;
    }

    public Tab getTab(int index)
    {
        return tabs[index];
    }

    /**
     * Returns the internal array itself, not a copy.
     */
    public Tab[] getAllTabs()
    {
        return tabs;
    }

    /**
     * Reselecting an already selected tab returns early with no event or repaint. Otherwise
     * listeners receive SELECTED for the new tab before DESELECTED for the tab it replaces in the
     * same group. The other group's selection is never touched.
     */
    public Tab selectTab(int index)
    {
        Tab tab = tabs[index];
        
        if (tab.selected) {
            return tab;
        }

        tab.selected = true;
        tab.component.setVisible(true);
        tabSelected(tab);

        for (int i = 0; i < tabs.length; ++i) {
            Tab otherTab = tabs[i];

            if (otherTab != tab && otherTab.selected &&
                otherTab.atStart == tab.atStart) {
                otherTab.selected = false;
                otherTab.component.setVisible(false);
                tabDeselected(otherTab);
            }
        }

        // While the pane is on screen, only this group's header strip is recomputed. Frame and
        // component bounds stay valid because every component in a group already shares the same
        // bounds. Off screen, a full revalidate is queued instead.
        if (isShowing()) {
            ((Layout) getLayout()).relayoutTabs(this, tab.atStart);
        } else {
            revalidate();
        }

        repaint();

        return tab;
    }

    public void selectTab(Tab tab)
    {
        int index = indexOfTab(tab);

        if (index < 0) {
            return;
        }

        selectTab(index);
    }

    /**
     * Builds at most two entries, relying on the one-selection-per-group rule that checkSelected
     * and selectTab maintain. The result has 0, 1 or 2 tabs. With 2, the start group's tab is
     * first, whatever the array order.
     */
    public Tab[] getSelectedTabs()
    {
        Tab[] array = new Tab[2];
        int n = 0;

        for (int i = 0; i < tabs.length; ++i) {
            Tab tab = tabs[i];

            if (tab.selected) {
                array[n++] = tab;
            }
        }

        // Example: if an end tab at index 0 and a start tab at index 3 are both selected, the
        // array is built end-first and then swapped so the start tab comes first.
        if (n != 2) {
            // Trim array to its actual size.

            Tab[] array2 = new Tab[n];
            System.arraycopy(array, 0, array2, 0, n);
            array = array2;
        } else if (!array[0].atStart) {
            // Put the tab at start first.

            Tab tmp = array[0];
            array[0] = array[1];
            array[1] = tmp;
        }

        return array;
    }

    /**
     * Moving to the group a tab already belongs to does nothing. Otherwise the tab is cleared and
     * hidden before tabsChanged, so it becomes selected in its new group only if that group had no
     * selection. The group it left gets its first remaining tab selected.
     */
    public Tab moveTab(int index, boolean atStart)
    {
        Tab tab = tabs[index];
        
        if (tab.atStart != atStart) {
            tab.atStart = atStart;

            // DESELECTED is fired only if the tab really was selected, so listeners never see a
            // deselection for an unselected tab.
            boolean selected = tab.selected;
            tab.selected = false;
            tab.component.setVisible(false);

            if (selected) {
                tabDeselected(tab);
            }

            tabsChanged();
        }

        return tab;
    }

    public void moveTab(Tab tab, boolean atStart)
    {
        int index = indexOfTab(tab);

        if (index < 0) {
            return;
        }

        moveTab(index, atStart);
    }

    /**
     * Measures only along the strip: a header counts as visible when it lies entirely inside its
     * group's tab area on that axis. relayoutTabs shortens the area to make room for the overflow
     * button, so headers that would sit under the button count as hidden.
     */
    public boolean isVisibleTab(Tab tab)
    {
        if (tab.atStart) {
            if (isVerticalTabPlacement()) {
                return tab.y >= startTabAreaY &&
                    (tab.y + tab.height <= startTabAreaY + startTabAreaH);
            } else {
                return tab.x >= startTabAreaX &&
                    (tab.x + tab.width <= startTabAreaX + startTabAreaW);
            }
        } else {
            if (isVerticalTabPlacement()) {
                return tab.y >= endTabAreaY &&
                    (tab.y + tab.height <= endTabAreaY + endTabAreaH);
            } else {
                return tab.x >= endTabAreaX &&
                    (tab.x + tab.width <= endTabAreaX + endTabAreaW);
            }
        }
    }

    /**
     * Hidden headers are skipped, since hidden headers are not painted.
     */
    public void repaintTab(Tab tab)
    {
        if (isVisibleTab(tab)) {
            repaint(tab.x, tab.y, tab.width, tab.height);
        }
    }

    /**
     * Groups without a tab area have zero width or height and are skipped.
     */
    public void repaintAllTabs()
    {
        if (startTabAreaW > 0 && startTabAreaH > 0) {
            repaint(startTabAreaX, startTabAreaY, 
                    startTabAreaW, startTabAreaH);
        }

        if (endTabAreaW > 0 && endTabAreaH > 0) {
            repaint(endTabAreaX, endTabAreaY,
                    endTabAreaW, endTabAreaH);
        }
    }

    // ItemSelectable methods ---------------------------------------

    public Object[] getSelectedObjects()
    {
        return getSelectedTabs();
    }

    public void addItemListener(ItemListener listener)
    {
        listenerList.add(ItemListener.class, listener);
    }

    public void removeItemListener(ItemListener listener)
    {
        listenerList.remove(ItemListener.class, listener);
    }

    // Tab selection ------------------------------------------------

    private void tabSelected(Tab tab)
    {
        fireItemStateChanged(tab, ItemEvent.SELECTED);
    }

    private void tabDeselected(Tab tab)
    {
        fireItemStateChanged(tab, ItemEvent.DESELECTED);
    }

    /**
     * Does nothing when no listeners are registered, without creating an event. The event's item
     * is the Tab itself.
     */
    private void fireItemStateChanged(Tab tab, int stateChange)
    {
        Object[] listeners = listenerList.getListenerList();

        if (listeners.length == 0) {
            return;
        }

        ItemEvent itemEvent = 
            new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED,
                          tab, stateChange);

        // The list stores class/listener pairs, so stepping back by two from the end notifies the
        // most recently added listener first.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ItemListener.class) {
                ((ItemListener) listeners[i+1]).itemStateChanged(itemEvent); 
            }
        }
    }

    // Disabled methods ---------------------------------------------

    public Component add(Component comp)
    {
        // Should not be called
        throw new UnsupportedOperationException(
            "use addTab");
    }
    
    /**
     * All add overloads reject external use, so every child enters through addTab and stays
     * matched with a Tab entry.
     */
    public Component add(String name, Component comp)
    {
        // Should not be called
        throw new UnsupportedOperationException(
            "use addTab");
    }

    public Component add(Component comp, int index)
    {
        // Should not be called
        throw new UnsupportedOperationException(
            "use addTab");
    }

    public void add(Component comp, Object constraints)
    {
        // Should not be called
        throw new UnsupportedOperationException(
            "use addTab");
    }

    public void add(Component comp, Object constraints, int index)
    {
        // Should not be called
        throw new UnsupportedOperationException(
            "use addTab");
    }

    /**
     * Only the Component overload is blocked. removeTab and removeAllTabs use remove(int) and
     * removeAll, which are not overridden.
     */
    public void remove(Component comp)
    {
        // Should not be called
        throw new UnsupportedOperationException(
            "use removeTab");
    }
    
    // ToolTip ------------------------------------------------------

    public String getToolTipText(MouseEvent event)
    {
        // The first visible tab whose rectangle holds the point supplies the tooltip; null
        // elsewhere means no tooltip.
        int x = event.getX();
        int y = event.getY();

        for (int i = 0; i < tabs.length; ++i) {
            Tab tab = tabs[i];

            // Bounds are half open, so a point on a header's right or bottom edge belongs to the
            // next header. Headers scrolled out of the strip are skipped even if their stored
            // rectangle holds the point.
            if (x < tab.x || x >= tab.x + tab.width ||
                y < tab.y || y >= tab.y + tab.height ||
                !isVisibleTab(tab)) {
                continue;
            }

            return tab.getToolTip();
        }

        return null;
    }

    // Drawing ------------------------------------------------------

    protected void paintComponent(Graphics g)
    {
        // The drawing works on a copy of the Graphics so that rendering hints set here do not
        // reach the caller's context. The copy is disposed once painting is done.
        super.paintComponent(g);

        Graphics g2 = g.create();

        if (ANTIALIAS_TEXT) {
            ((Graphics2D) g2).setRenderingHint(
                RenderingHints.KEY_TEXT_ANTIALIASING, 
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

            ((Graphics2D) g2).setRenderingHint(
                RenderingHints.KEY_FRACTIONALMETRICS, 
                RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        }

        doPaintComponent(g2);
	    
        g2.dispose();
    }

    /**
     * Paints in layers: unselected headers, then frames and separator over them, then selected
     * headers on top so they overlap their frame's border, then the overflow buttons last. hlColor
     * is the background brightened by 0.15, slColor darkened by 0.15 and sdColor darkened by 0.30.
     */
    protected void doPaintComponent(Graphics g)
    {
        Color bg = getBackground();
        Color hlColor = adjustBrightness(bg, 0.15f);
        Color slColor = adjustBrightness(bg, -0.15f);
        Color sdColor = adjustBrightness(bg, -0.30f);
        Color fg = getForeground();

        for (int i = 0; i < tabs.length; ++i) {
            Tab tab = tabs[i];

            if (!tab.selected && isVisibleTab(tab)) {
                tab.paint(g, bg, sdColor, hlColor, slColor, fg);
            }
        }
		
        // Zero-sized rectangles are skipped. With no tabs at all, Layout still gives the start
        // frame the whole area, so an empty pane shows one empty frame.
        if (startFrameW > 0 && startFrameH > 0) {
            paintFrame(g, bg, sdColor, hlColor, slColor, fg,
                       startFrameX, startFrameY, 
                       startFrameW, startFrameH);
        }
		
        if (endFrameW > 0 && endFrameH > 0) {
            paintFrame(g, bg, sdColor, hlColor, slColor, fg,
                       endFrameX, endFrameY, 
                       endFrameW, endFrameH);
        }
		
        if (separatorW > 0 && separatorH > 0) {
            paintSeparator(g, bg, sdColor, hlColor, slColor, fg,
                           separatorX, separatorY, 
                           separatorW, separatorH);
        }

        for (int i = 0; i < tabs.length; ++i) {
            Tab tab = tabs[i];

            if (tab.selected && isVisibleTab(tab)) {
                tab.paint(g, bg, sdColor, hlColor, slColor, fg);
            }
        }

        // The arrow's direction comes from the group's current side, so the tabSide call here must
        // agree with the sides Layout used.
        if (startButtonW > 0 && startButtonH > 0) {
            paintButton(g, bg, sdColor, hlColor, slColor, fg,
                        startButtonX, startButtonY,
                        startButtonW, startButtonH,
                        tabSide(true));
        }

        if (endButtonW > 0 && endButtonH > 0) {
            paintButton(g, bg, sdColor, hlColor, slColor, fg,
                        endButtonX, endButtonY,
                        endButtonW, endButtonH,
                        tabSide(false));
        }		
    }

    /**
     * Scratch array that adjustBrightness overwrites on every call. It is static, so all calls
     * share it.
     */
    private static float[] hsb = new float[3];

    /**
     * Converts the colour to HSB, adds the offset to brightness only, and clamps the result to
     * 0..1. Hue and saturation are kept and the returned colour is opaque. Example: brightness 0.9
     * plus 0.15 gives 1.05, which clamps to 1.0.
     */
    public static final Color 
    adjustBrightness(Color c, float brightness)
    {
        Color.RGBtoHSB(
            c.getRed(), c.getGreen(), c.getBlue(), hsb);

        hsb[2] += brightness;
        if (hsb[2] < 0.0f) {
            hsb[2] = 0.0f;
        } else if (hsb[2] > 1.0f) {
            hsb[2] = 1.0f;
        }

        return Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
    }

    private void paintFrame(
        Graphics g, Color bg,			 
        Color sdColor, Color hlColor, Color slColor, Color fg,
        int x, int y, int width, int height)
    {
        g.setColor(bg);
        g.fillRect(x, y, width, height);

        g.setColor(sdColor);
        // drawRect covers width+1 pixels, hence width - 1. Example: width 10 at x 0 draws the
        // outer lines at x 0 and x 9.
        g.drawRect(x, y, width - 1, height - 1);

        int x1 = x + width - 1;
        int y1 = y + height - 1;
                
        x += 1;
        y += 1;
        x1 -= 1;
        y1 -= 1;

        // Inner bevel one pixel inside the outline: right and bottom edges in slColor, top and
        // left in hlColor. In the width 10 example these are at x 1 and x 8.
        g.setColor(slColor);
        g.drawLine(x1, y, x1, y1);
        g.drawLine(x1, y1, x, y1);
        g.setColor(hlColor);
        g.drawLine(x1, y, x, y);
        g.drawLine(x, y, x, y1);
    }

    private void paintSeparator(
        Graphics g, Color bg,			 
        Color sdColor, Color hlColor, Color slColor, Color fg,
        int x, int y, int width, int height)
    {
        paintFrame(g, bg, sdColor, hlColor, slColor, fg,
                   x, y, width, height);
    }

    /**
     * Draws a bevelled button and a filled triangle. Strips on sides 1 and 3 run downward, so the
     * arrow points down; top and bottom strips get a right-pointing arrow, along the direction
     * headers continue.
     */
    private void paintButton(
        Graphics g, Color bg,			 
        Color sdColor, Color hlColor, Color slColor, Color fg,
        int x, int y, int width, int height, int side)
    {
        // The two rectangles are offset by one pixel and each covers width - 1 pixels, giving a
        // two-colour etched outline within the given bounds.
        g.setColor(slColor);
        g.drawRect(x, y, width - 2, height - 2);
        g.setColor(hlColor);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);

        // Shrinks by two pixels per side to get the interior. Example: a 15x15 button leaves an
        // 11x11 interior starting 2 pixels in.
        x += 2;
        y += 2;
        width -= 2*2;
        height -= 2*2;

        // s is the triangle's half size, so the base is 2*s+1 pixels long and the apex s pixels
        // away. For the 11x11 interior, s = 5.
        int s = Math.min(width / 2, height / 2);
        int[] xPoints = new int[3];
        int[] yPoints = new int[3];

        switch (side) {
        case 1:
        case 3:
            // Pointing down.

            x += (width - (2*s + 1)) / 2;
            y += (1 + (height - (s + 1)) / 2);

            xPoints[0] = x;
            yPoints[0] = y;
            
            xPoints[1] = x + s;
            yPoints[1] = y + s;

            xPoints[2] = x + 2*s;
            yPoints[2] = y;

            break;

        // Worked example for 11x11 with s = 5: x moves by 1 + (11 - 6)/2 = 3 and y by (11 - 11)/2
        // = 0. The points are (x,y), (x+5,y+5) and (x,y+10), a triangle 11 pixels tall pointing
        // right.
        default:
            // Pointing right.

            x += (1 + (width - (s + 1)) / 2);
            y += (height - (2*s + 1)) / 2;

            xPoints[0] = x;
            yPoints[0] = y;
            
            xPoints[1] = x + s;
            yPoints[1] = y + s;

            xPoints[2] = x;
            yPoints[2] = y + 2*s;

            break;
        }

        g.setColor(fg);
        g.fillPolygon(xPoints, yPoints, xPoints.length);
    }

    // Tab click support --------------------------------------------

    private static final class MouseHandler
        extends MouseInputAdapter
    {
        /**
         * Set by a press on a button rectangle of a selected header. tabClicked fires on release
         * only if the pointer is still inside the same rectangle, and the fields are cleared then.
         */
        private Tab targetTab;
        private Rectangle targetButton;
        private int targetButtonIndex;

        /**
         * Last pointer position during a separator drag. Each drag event measures its delta from
         * here and then overwrites it.
         */
        private boolean dragging;
        private int dragX, dragY;

        /**
         * The handler reads the pane's layout fields directly for every hit test, so it always
         * uses the rectangles from the latest layout pass.
         */
        private final TabbedSplitPane pane;

        // Constructor ----------------------------------------------

        private MouseHandler(TabbedSplitPane pane)
        {
            this.pane = pane;

            targetTab = null;
            targetButton = null;
            targetButtonIndex = -1;

            dragging = false;
            dragX = dragY = -1;
        }

        // MouseListener methods ------------------------------------

        public void mousePressed(MouseEvent event)
        {
            // Leftover state from an earlier press is cleared first, so a release never acts on a
            // target from a previous gesture. Which mouse button was pressed is not checked.
            targetTab = null;
            targetButton = null;
            targetButtonIndex = -1;

            int x = event.getX();
            int y = event.getY();

            // The first visible header that holds the point takes the press. Button rectangles are
            // only checked on selected headers.
            for (int i = 0; i < pane.tabs.length; ++i) {
                Tab tab = pane.tabs[i];

                if (x < tab.x || x >= tab.x + tab.width ||
                    y < tab.y || y >= tab.y + tab.height ||
                    !pane.isVisibleTab(tab)) {
                    continue;
                }

                if (tab.selected) {
                    Rectangle[] buttons = tab.getButtons();

                    if (buttons != null) {
                        for (int j = 0; j < buttons.length; ++j) {
                            Rectangle r = buttons[j];

                            if (x >= r.x && x < r.x + r.width &&
                                y >= r.y && y < r.y + r.height) {
                                targetTab = tab;
                                targetButton = r;
                                targetButtonIndex = j;
                                break;
                            }
                        }
                    }
                }

                // A press on a header outside its buttons is reported at once as tabClicked(-1). A
                // press on a button waits for the release. Either way, the press does not reach
                // the popup or drag handling.
                if (targetButton == null) {
                    tab.tabClicked(-1);
                }
                return;
            }

            // A press on an overflow button opens the menu and never starts a drag, even if the
            // rectangles were to meet.
            if (popupMenu(event)) {
                return;
            }

            // A nonzero separator width means both groups are shown. startDrag still checks that
            // the point lies on the separator.
            if (pane.separatorW > 0) {
                startDrag(event);
            }
        }

        /**
         * A pending button press either fires on release inside the same rectangle or is dropped
         * silently if released outside. Any other release ends a separator drag, if one is
         * running.
         */
        public void mouseReleased(MouseEvent event)
        {
            // Uses the same half-open bounds test as the press, so a release exactly on the right
            // or bottom edge does not count.
            if (targetButton != null) {
                int x = event.getX();
                int y = event.getY();

                if (x >= targetButton.x && x < targetButton.x +
                    targetButton.width &&
                    y >= targetButton.y && y < targetButton.y +
                    targetButton.height) {
                    targetTab.tabClicked(targetButtonIndex);
                }

                targetTab = null;
                targetButton = null;
                targetButtonIndex = -1;

                return;
            }

            endDrag(event);
        }

        public void mouseClicked(MouseEvent event)
        {
        }

        /**
         * Returns false when the point is on neither overflow button, letting mousePressed try a
         * drag. The menu opens just below the button that was pressed.
         */
        private boolean popupMenu(MouseEvent event)
        {
            int x = event.getX();
            int y = event.getY();

            int menuX, menuY;
            boolean atStart;

            if (pane.startButtonW > 0 && x >= pane.startButtonX &&
                x < pane.startButtonX + pane.startButtonW &&
                y >= pane.startButtonY &&
                y < pane.startButtonY + pane.startButtonH) {
                menuX = pane.startButtonX;
                menuY = pane.startButtonY + pane.startButtonH;
                atStart = true;
            } else if (pane.endButtonW > 0 && x >= pane.endButtonX &&
                       x < pane.endButtonX + pane.endButtonW &&
                       y >= pane.endButtonY &&
                       y < pane.endButtonY + pane.endButtonH) {
                menuX = pane.endButtonX;
                menuY = pane.endButtonY + pane.endButtonH;
                atStart = false;
            } else {
                return false;
            }

            // One MenuHandler serves every item. Each item carries its tab's index in the full
            // tabs array as its action command, not its position within the group.
            JPopupMenu popupMenu = new JPopupMenu();

            MenuHandler menuHandler = new MenuHandler();

            for (int i = 0; i < pane.tabs.length; ++i) {
                Tab tab = pane.tabs[i];

                if (tab.atStart != atStart) {
                    continue;
                }

                // Tabs without a label are listed by one-based array position, so the tab at index
                // 2 shows as "#3".
                String label = tab.getLabel();
                if (label == null) {
                    label = "#" + Integer.toString(i + 1);
                }

                Icon icon = tab.getIcon();

                JCheckBoxMenuItem menuItem =
                    new JCheckBoxMenuItem(label, icon, tab.selected);
                menuItem.addActionListener(menuHandler);
                menuItem.setActionCommand(Integer.toString(i));

                popupMenu.add(menuItem);
            }

            // Showing the menu counts as handling the press, so mousePressed returns without
            // checking the separator.
            popupMenu.show(pane, menuX, menuY);
            return true;
        }

        private final class MenuHandler
            implements ActionListener
        {
            /**
             * Parses the index stored in the item's action command and selects that tab through
             * selectTab(int), which fires the usual item events. The index refers to pane.tabs as
             * it was when the menu was built.
             */
            public void actionPerformed(ActionEvent event)
            {
                String action = event.getActionCommand();
                pane.selectTab(Integer.parseInt(action));
            }
        }

        // MouseMotionListener methods ------------------------------

        public void mouseEntered(MouseEvent event)
        {
            updateCursor(event);
        }

        /**
         * The normal cursor is restored on exit, and setCursor is called only when the cursor
         * actually differs.
         */
        public void mouseExited(MouseEvent event)
        {
            if (pane.getCursor() != normalCursor) {
                pane.setCursor(normalCursor);
            }
        }

        public void mouseMoved(MouseEvent event)
        {
            updateCursor(event);
        }

        /**
         * Picks a resize cursor over the separator, the click cursor over a button of a visible
         * selected header, and the normal cursor elsewhere. The pane's cursor is changed only when
         * the choice differs.
         */
        private void updateCursor(MouseEvent event)
        {
            Cursor cursor = normalCursor;

            int x = event.getX();
            int y = event.getY();

            // Which resize cursor is used follows the split direction: side-by-side frames use
            // verticalResizeCursor.
            if (pane.separatorW > 0 && x >= pane.separatorX &&
                x < pane.separatorX + pane.separatorW &&
                y >= pane.separatorY &&
                y < pane.separatorY + pane.separatorH) {
                cursor = (pane.verticalSplit ? verticalResizeCursor 
                          : horizontalResizeCursor);
            } else {
                // The labelled break leaves both loops at the first matching button rectangle.
                comp_change:
                for (int i = 0; i < pane.tabs.length; ++i) {
                    Tab tab = pane.tabs[i];

                    if (!tab.selected || x < tab.x || 
                        x >= tab.x + tab.width ||
                        y < tab.y || y >= tab.y + tab.height ||
                        !pane.isVisibleTab(tab)) {
                        continue;
                    }

                    Rectangle[] buttons = tab.getButtons();
                    if (buttons == null) {
                        continue;
                    }

                    for (int j = 0; j < buttons.length; ++j) {
                        Rectangle r = buttons[j];
                        
                        if (x >= r.x && x < r.x + r.width &&
                            y >= r.y && y < r.y + r.height) {
                            cursor = clickButtonCursor;
                            break comp_change;
                        }
                    }
                }                
            }

            if (pane.getCursor() != cursor) {
                pane.setCursor(cursor);
            }
        }

        /**
         * Drags that started outside the separator are ignored, because only startDrag sets
         * dragging.
         */
        public void mouseDragged(MouseEvent event)
        {
            if (dragging) {
                doDrag(event);
            }
        }

        /**
         * The drag starts only when the press lands on the separator rectangle, and it records the
         * press point as the first reference position.
         */
        private void startDrag(MouseEvent event)
        {
            int x = event.getX();
            int y = event.getY();

            if (x >= pane.separatorX && 
                x < pane.separatorX + pane.separatorW && 
                y >= pane.separatorY && 
                y < pane.separatorY + pane.separatorH) {
                dragging = true;
                dragX = x;
                dragY = y;
            }
        }

        /**
         * Turns the pointer movement into a new ratio. The reference position advances even when
         * the move is rejected, so a rejected delta is not applied on a later event.
         */
        private void doDrag(MouseEvent event)
        {
            int x = event.getX();
            int y = event.getY();

            int dx = x - dragX;
            int dy = y - dragY;

            dragX = x;
            dragY = y;

            // In side-by-side mode the delta grows the start frame. It is negated for placement 1
            // because Layout puts the start frame on the right there.
            if (pane.verticalSplit) {
                // The start frame is on the right when tab placement is 1.
                if (pane.tabPlacement == 1) {
                    dx = -dx;
                }

                // Frames must stay at least 7 pixels wide, or 20 when headers run along the width
                // (top or bottom placement).
                int minSplitFrameWidth = 7;
                if (!pane.isVerticalTabPlacement()) {
                    minSplitFrameWidth = Math.max(
                        minSplitFrameWidth, 20);
                }

                int w = pane.startFrameW + dx;

                // A move that would take either frame below the minimum is dropped whole, not
                // clamped.
                if (w < minSplitFrameWidth) {
                    return;
                }

                if (pane.endFrameW - dx < minSplitFrameWidth) {
                    return;
                }

                // Scales the ratio by the start frame's change in size. Example: a 200-pixel start
                // frame at ratio 0.5 dragged 20 to the right gives w = 220 and ratio 220 * 0.5 /
                // 200 = 0.55. A visible separator means the start frame is at least 7 pixels, so
                // the divisor is positive.
                double ratio = (w * pane.verticalRatio) / pane.startFrameW;

                if (ratio < 0) {
                    ratio = 0.0;
                } else if (ratio > 1) {
                    ratio = 1.0;
                }

                if (ratio != pane.verticalRatio) {
                    pane.setVerticalRatio(ratio);
                }
            } else {
                // The start frame is at the bottom when tab placement is 2.
                if (pane.tabPlacement == 2) {
                    dy = -dy;
                }

                // In stacked mode the start frame is at the bottom for placement 2, so the delta
                // is flipped above. The 20-pixel minimum applies when headers run top to bottom
                // (left or right placement).
                int minSplitFrameHeight = 7;
                if (pane.isVerticalTabPlacement()) {
                    minSplitFrameHeight = Math.max(
                        minSplitFrameHeight, 20);
                }

                int h = pane.startFrameH + dy;

                if (h < minSplitFrameHeight) {
                    return;
                }

                if (pane.endFrameH - dy < minSplitFrameHeight) {
                    return;
                }

                // Same proportional update as the side-by-side case: a 100-pixel start frame at
                // ratio 0.4 dragged 10 down gives 110 * 0.4 / 100 = 0.44.
                double ratio = (h * pane.horizontalRatio) / pane.startFrameH;

                if (ratio < 0) {
                    ratio = 0.0;
                } else if (ratio > 1) {
                    ratio = 1.0;
                }

                if (ratio != pane.horizontalRatio) {
                    pane.setHorizontalRatio(ratio);
                }
            }
        }
        
        /**
         * Safe to call without a drag in progress; it then does nothing.
         */
        private void endDrag(MouseEvent event)
        {
            if (dragging) {
                dragging = false;
                dragX = dragY = -1;
            }
        }
    }

    // Tab sides: 0 = top, 1 = right, 2 = bottom, 3 = left.
    private static final class Layout
        implements LayoutManager
    {
        /**
         * Intentionally empty: the layout takes all its information from pane.tabs, so the
         * container's add and remove notifications carry nothing it needs.
         */
        public void addLayoutComponent(String name, Component comp)
        {
        }

        public void removeLayoutComponent(Component comp)
        {
        }

        /**
         * Passes minimum = true, so each present group counts as 1x1 content and each used header
         * side as 1x1. After margins and header minimums this gives the smallest pane that still
         * shows every group.
         */
        public Dimension minimumLayoutSize(Container parent)
        {
            return layoutSize((TabbedSplitPane) parent, true);
        }

        public Dimension preferredLayoutSize(Container parent)
        {
            return layoutSize((TabbedSplitPane) parent, false);
        }

        /**
         * Sizes each group as its content plus its header strips, then joins the two groups along
         * the split axis with the separator between them, and finally adds the insets. The result
         * is never below 1x1, even with no tabs.
         */
        private Dimension layoutSize(TabbedSplitPane pane, boolean minimum)
        {
            Tab[] tabs = pane.tabs;

            int startW = 0;
            int startH = 0;

            int endW = 0;
            int endH = 0;

            // A present group counts as 1x1 content. After margins this becomes 1 + 2*3 = 7, the
            // same 7-pixel frame minimum that layoutContainer and the drag code use.
            if (minimum) {
                for (int i = 0; i < tabs.length; ++i) {
                    if (tabs[i].atStart) {
                        startW = startH = 1;
                    } else {
                        endW = endH = 1;
                    }
                }
            } else {
                // Content size is the largest preferred size among the group's components, with
                // each dimension at least 1, because any of them may become the selected, visible
                // one.
                for (int i = 0; i < tabs.length; ++i) {
                    Tab tab = tabs[i];

                    Dimension n = tab.component.getPreferredSize();

                    if (n.width < 1) {
                        n.width = 1;
                    }
                    if (n.height < 1) {
                        n.height = 1;
                    }

                    if (tab.atStart) {
                        startW = Math.max(startW, n.width);
                        startH = Math.max(startH, n.height);
                    } else {
                        endW = Math.max(endW, n.width);
                        endH = Math.max(endH, n.height);
                    }
                }
            }

            // Add the frame margins.

            if (startW > 0) {
                // Margins are added only to groups that exist, so an empty group stays 0 and drops
                // out of the combination below.
                startW += 2*COMPONENT_MARGIN;
                startH += 2*COMPONENT_MARGIN;
            }

            if (endW > 0) {
                endW += 2*COMPONENT_MARGIN;
                endH += 2*COMPONENT_MARGIN;
            }

            // Each pass covers one group. Headers on a top or bottom strip add their widths and
            // take the tallest height; headers on left or right strips add their heights and take
            // the widest width.
            for (int i = 0; i < 2; ++i) {
                boolean atStart = i == 0;

                int tabTopW = 0, tabTopH = 0;
                int tabRightW = 0, tabRightH = 0;
                int tabBottomW = 0, tabBottomH = 0;
                int tabLeftW = 0, tabLeftH = 0;

                for (int j = 0; j < tabs.length; ++j) {
                    Tab tab = tabs[j];
                    if (tab.atStart != atStart) {
                        continue;
                    }

                    // In the minimum case a used side only needs to be marked as present. The
                    // 15/20 minimums below then set its real contribution.
                    if (minimum) {
                        switch (tab.side) {
                        case 1:
                            tabRightW = tabRightH = 1;
                            break;
                        case 2:
                            tabBottomW = tabBottomH = 1;
                            break;
                        case 3:
                            tabLeftW = tabLeftH = 1;
                            break;
                        default:
                            tabTopW = tabTopH = 1;
                            break;
                        }
                    } else {
                        // Uses the headers' intrinsic sizes directly, without the stacking and
                        // overflow-button logic, so the preferred size is large enough to show
                        // every header without scrolling.
                        Dimension n = tab.getIntrinsicSize();

                        switch (tab.side) {
                        case 1:
                            tabRightW = Math.max(tabRightW, n.width);
                            tabRightH += n.height;
                            break;
                        case 2:
                            tabBottomW += n.width;
                            tabBottomH = Math.max(tabBottomH, n.height);
                            break;
                        case 3:
                            tabLeftW = Math.max(tabLeftW, n.width);
                            tabLeftH += n.height;
                            break;
                        default:
                            tabTopW += n.width;
                            tabTopH = Math.max(tabTopH, n.height);
                            break;
                        }
                    }
                }

                // A used strip is at least 15 pixels thick and 20 long, the same thickness minimum
                // that layoutContainer applies.
                if (tabRightW > 0) {
                    tabRightW = Math.max(tabRightW, 15);
                    tabRightH = Math.max(tabRightH, 20);
                }
                if (tabLeftW > 0) {
                    tabLeftW = Math.max(tabLeftW, 15);
                    tabLeftH = Math.max(tabLeftH, 20);
                }

                if (tabBottomW > 0) {
                    tabBottomW = Math.max(tabBottomW, 20);
                    tabBottomH = Math.max(tabBottomH, 15);
                }
                if (tabTopW > 0) {
                    tabTopW = Math.max(tabTopW, 20);
                    tabTopH = Math.max(tabTopH, 15);
                }

                // Example: content 100x50 plus margins gives 106x56. One top header of 40x18
                // leaves the width at max(106, 40) = 106 and adds 18 to the height, for 106x74.
                if (atStart) {
                    startW = Math.max(startW, Math.max(tabTopW, tabBottomW)) + tabLeftW + tabRightW;
                    startH = Math.max(startH, Math.max(tabLeftH, tabRightH)) + tabTopH + tabBottomH;
                } else {
                    endW = Math.max(endW, Math.max(tabTopW, tabBottomW)) + tabLeftW + tabRightW;
                    endH = Math.max(endH, Math.max(tabLeftH, tabRightH)) + tabTopH + tabBottomH;
                }
            }

            int areaW, areaH;

            // With both groups present they are combined along the split axis with the separator
            // in between. Otherwise the one present group, or 0x0 when there are no tabs, is used
            // as is.
            if (startW > 0) {
                if (endW > 0) {
                    if (pane.verticalSplit) {
                        areaW = startW + SEPARATOR_THICKNESS + endW;
                        areaH = Math.max(startH, Math.max(SEPARATOR_THICKNESS, endH));
                    } else {
                        areaW = Math.max(startW, Math.max(SEPARATOR_THICKNESS, endW));
                        areaH = startH + SEPARATOR_THICKNESS + endH;
                    }
                } else {
                    areaW = startW;
                    areaH = startH;
                }
            } else {
                areaW = endW;
                areaH = endH;
            }

            Insets insets = pane.getInsets();

            areaW += (insets.left + insets.right);
            areaH += (insets.top + insets.bottom);

            // Keeps the result at least 1x1, even for an empty pane with no insets.
            if (areaW < 1) {
                areaW = 1;
            }
            if (areaH < 1) {
                areaH = 1;
            }

            return new Dimension(areaW, areaH);
        }

        /**
         * Recomputes every rectangle from scratch: header thicknesses, frame split, component
         * bounds, header positions, and finally overflow scrolling through relayoutTabs. It also
         * writes each Tab's x, y, width and height, which every hit test and paint routine reads.
         */
        public void layoutContainer(Container parent)
        {
            TabbedSplitPane pane = (TabbedSplitPane) parent;
            Tab[] tabs = pane.tabs;

            // Everything starts at zero, so any part that this pass does not place keeps width 0
            // and is skipped by painting and hit tests.
            pane.startTabAreaX = pane.startTabAreaY = 
                pane.startTabAreaW = pane.startTabAreaH = 0;
            pane.startButtonX = pane.startButtonY = 
                pane.startButtonW =  pane.startButtonH = 0;
            pane.startFrameX = pane.startFrameY = 
                pane.startFrameW = pane.startFrameH = 0;
            pane.separatorX = pane.separatorY = 
                pane.separatorW = pane.separatorH = 0;
            pane.endTabAreaX = pane.endTabAreaY = 
                pane.endTabAreaW = pane.endTabAreaH = 0;
            pane.endButtonX = pane.endButtonY =
                pane.endButtonW =  pane.endButtonH = 0;
            pane.endFrameX = pane.endFrameY = 
                pane.endFrameW = pane.endFrameH = 0;

            // 1. Compute tab sizes

            int tabTopH = 0;
            int tabBottomH = 0;
            int tabLeftW = 0;
            int tabRightW = 0;

            boolean hasTabAtStart = false;
            boolean hasTabAtEnd = false;

            // Thickness per side is the largest header across both groups, so when both groups use
            // the same side their strips have equal thickness.
            for (int i = 0; i < tabs.length; ++i) {
                Tab tab = tabs[i];

                Dimension n = tab.getIntrinsicSize();
                tab.width = n.width;
                tab.height = n.height;

                switch (tab.side) {
                case 1:
                    tabRightW = Math.max(tabRightW, tab.width);
                    break;
                case 2:
                    tabBottomH = Math.max(tabBottomH, tab.height);
                    break;
                case 3:
                    tabLeftW = Math.max(tabLeftW, tab.width);
                    break;
                default:
                    tabTopH = Math.max(tabTopH, tab.height);
                    break;
                }

                if (tab.atStart) {
                    hasTabAtStart = true;
                } else {
                    hasTabAtEnd = true;
                }
            }

            // Used sides are at least 15 pixels thick; unused sides stay 0 so they add nothing to
            // the frame offsets.
            if (tabRightW > 0) {
                tabRightW = Math.max(tabRightW, 15);
            }
            if (tabLeftW > 0) {
                tabLeftW = Math.max(tabLeftW, 15);
            }

            if (tabBottomH > 0) {
                tabBottomH = Math.max(tabBottomH, 15);
            }
            if (tabTopH > 0) {
                tabTopH = Math.max(tabTopH, 15);
            }

            // 2. Compute minimum size.

            boolean split = hasTabAtStart && hasTabAtEnd;

            int frameMinW, frameMinH;

            // Along the split axis the minimum is 7 + 5 + 7 = 19, room for two 7-pixel frames and
            // the separator. Across it, max(7, 5) = 7.
            if (split) {
                if (pane.verticalSplit) {
                    frameMinW = 19;
                    frameMinH = Math.max(7, SEPARATOR_THICKNESS);
                } else {
                    frameMinW = Math.max(7, SEPARATOR_THICKNESS);
                    frameMinH = 19;
                }
            } else {
                frameMinW = frameMinH = 7;
            }

            int minAllW, minAllH;

            // Header strips also need at least 20 pixels of length. With left or right headers the
            // height gets that floor; otherwise the width does.
            if (tabLeftW > 0 || tabRightW > 0) {
                minAllW = frameMinW + tabLeftW + tabRightW;
                minAllH = Math.max(frameMinH, 20);
            } else {
                minAllW = Math.max(frameMinW, 20);
                minAllH = frameMinH + tabTopH + tabBottomH;
            }

            // 3. Compute insets...

            Insets insets = pane.getInsets();

            // The frame area starts inside the insets and is enlarged to the minimum when the pane
            // is smaller. The layout then extends past the visible bounds instead of getting
            // negative sizes.
            int startX = insets.left;
            int startY = insets.top;

            int allW = pane.getWidth() - insets.left - insets.right;
            int allH = pane.getHeight() - insets.top - insets.bottom;
	    
            if (allW < minAllW) {
                allW = minAllW;
            }
            if (allH < minAllH) {
                allH = minAllH;
            }

            // 4. Arrange tab areas and compute tab area sizes

            int splitLeftAndRightW = pane.verticalSplit ? SEPARATOR_THICKNESS : 0;
            int splitTopAndBottomH = pane.verticalSplit ? 0 : SEPARATOR_THICKNESS;

            // The frame area is the available area less the strip thickness on each used side.
            int frameX = startX + tabLeftW; 
            int frameY = startY + tabTopH; 
            int frameW = allW - tabLeftW - tabRightW;
            int frameH = allH - tabTopH - tabBottomH;

            if (split) {
                if (pane.verticalSplit) {
                    // The first slot is on the left unless placement is 1, and the share flips to
                    // match. Example: frameW 405 and ratio 0.25 give a first width of rint(400 *
                    // 0.25) = 100 with the start frame on the left. With placement 1 the first
                    // width is rint(400 * 0.75) = 300, which goes to the end frame, leaving the
                    // start frame 100 on the right.
                    boolean firstAtLeft = pane.tabPlacement != 1;
                    int firstFrameX = frameX;
                    int firstFrameY = frameY;

                    int firstFrameW = (int) Math.rint(
                        (frameW - splitLeftAndRightW) * 
                        (firstAtLeft ? 
                         pane.verticalRatio : (1.0 - pane.verticalRatio)));
                    // Both slots are held to at least 7 pixels. When the first is enlarged, the
                    // two widths plus the separator can add up to more than frameW.
                    if (firstFrameW < 7) {
                        firstFrameW = 7;
                    }

                    int firstFrameH = frameH;

                    pane.separatorX = firstFrameX + firstFrameW;
                    pane.separatorY = frameY;                    
                    pane.separatorW = splitLeftAndRightW;
                    pane.separatorH = frameH;                    

                    int secondFrameX = pane.separatorX + pane.separatorW;
                    int secondFrameY = frameY;

                    int secondFrameW = frameW - splitLeftAndRightW - firstFrameW;
                    if (secondFrameW < 7) {
                        secondFrameW = 7;
                    }

                    int secondFrameH = frameH;

                    // The start frame takes the first slot unless placement 1 put it second, which
                    // keeps verticalRatio the start frame's share as drag and setters assume.
                    if (firstAtLeft) {
                        pane.startFrameX = firstFrameX;
                        pane.startFrameY = firstFrameY;
                        pane.startFrameW = firstFrameW;
                        pane.startFrameH = firstFrameH;

                        pane.endFrameX = secondFrameX;
                        pane.endFrameY = secondFrameY;
                        pane.endFrameW = secondFrameW;
                        pane.endFrameH = secondFrameH;
                    } else {
                        pane.startFrameX = secondFrameX;
                        pane.startFrameY = secondFrameY;
                        pane.startFrameW = secondFrameW;
                        pane.startFrameH = secondFrameH;

                        pane.endFrameX = firstFrameX;
                        pane.endFrameY = firstFrameY;
                        pane.endFrameW = firstFrameW;
                        pane.endFrameH = firstFrameH;
                    }
                } else {
                    // Stacked case: the same scheme on the height, with the start frame at the
                    // bottom only for placement 2.
                    boolean firstAtTop = pane.tabPlacement != 2;

                    int firstFrameX = frameX;
                    int firstFrameY = frameY;
                    int firstFrameW = frameW;

                    // Example: frameH 205 with ratio 0.6 and top placement gives rint(200 * 0.6) =
                    // 120 for the start frame, a separator at 120, and 80 for the end frame.
                    int firstFrameH = (int) Math.rint(
                        (frameH - splitTopAndBottomH) *
                        (firstAtTop ? 
                         pane.horizontalRatio : (1.0 - pane.horizontalRatio)));
                    if (firstFrameH < 7) {
                        firstFrameH = 7;
                    }

                    pane.separatorX = frameX;                    
                    pane.separatorY = firstFrameY + firstFrameH;
                    pane.separatorW = frameW;
                    pane.separatorH = splitTopAndBottomH;                    

                    int secondFrameX = frameX;
                    int secondFrameY = pane.separatorY + pane.separatorH;
                    int secondFrameW = frameW;

                    int secondFrameH = frameH - splitTopAndBottomH - 
                        firstFrameH;
                    if (secondFrameH < 7) {
                        secondFrameH = 7;
                    }

                    if (firstAtTop) {
                        pane.startFrameX = firstFrameX;
                        pane.startFrameY = firstFrameY;
                        pane.startFrameW = firstFrameW;
                        pane.startFrameH = firstFrameH;

                        pane.endFrameX = secondFrameX;
                        pane.endFrameY = secondFrameY;
                        pane.endFrameW = secondFrameW;
                        pane.endFrameH = secondFrameH;
                    } else {
                        pane.startFrameX = secondFrameX;
                        pane.startFrameY = secondFrameY;
                        pane.startFrameW = secondFrameW;
                        pane.startFrameH = secondFrameH;

                        pane.endFrameX = firstFrameX;
                        pane.endFrameY = firstFrameY;
                        pane.endFrameW = firstFrameW;
                        pane.endFrameH = firstFrameH;
                    }
                }
            } else if (hasTabAtEnd) {
                // With only end tabs, the end frame takes the whole area.
                pane.endFrameX = frameX;
                pane.endFrameY = frameY;
                pane.endFrameW = frameW;
                pane.endFrameH = frameH;
            } else {
                // Reached both when only start tabs exist and when there are no tabs, so an empty
                // pane still has a start frame.
                pane.startFrameX = frameX;
                pane.startFrameY = frameY;
                pane.startFrameW = frameW;
                pane.startFrameH = frameH;
            }

            // 5. Layout tabs and compute tab rectangles.

            for (int i = 0; i < tabs.length; ++i) {
                Tab tab = tabs[i];

                // Every component in a group gets identical bounds inside its frame. Only the
                // selected one is visible, which is why selectTab can skip a full layout.
                if (tab.atStart) {
                    tab.component.setBounds(
                        pane.startFrameX + COMPONENT_MARGIN,
                        pane.startFrameY + COMPONENT_MARGIN,
                        pane.startFrameW - 2*COMPONENT_MARGIN,
                        pane.startFrameH - 2*COMPONENT_MARGIN);
                } else {
                    tab.component.setBounds(
                        pane.endFrameX + COMPONENT_MARGIN,
                        pane.endFrameY + COMPONENT_MARGIN,
                        pane.endFrameW - 2*COMPONENT_MARGIN,
                        pane.endFrameH - 2*COMPONENT_MARGIN);
                }
            }

            // 6. Relocate

            Tab lastTabAtStartAndTop = null;
            Tab lastTabAtStartAndRight = null;
            Tab lastTabAtStartAndBottom = null;
            Tab lastTabAtStartAndLeft = null;

            Tab lastTabAtEndAndTop = null;
            Tab lastTabAtEndAndRight = null;
            Tab lastTabAtEndAndBottom = null;
            Tab lastTabAtEndAndLeft = null;

            // Headers are placed in array order. The first header of a group on a side defines
            // that group's tab area next to its frame, and each later one follows the previous
            // along the strip. The scroll position along the strip is only provisional, because
            // relayoutTabs recomputes it.
            for (int i = 0; i < tabs.length; ++i) {
                Tab tab = tabs[i];

                if (tab.atStart) {
                    switch (tab.side) {
                    case 1:
                        if (lastTabAtStartAndRight == null) {
                            // Right and bottom areas start at the frame's far edge, so their
                            // headers' near edges touch the frame.
                            pane.startTabAreaX = pane.startFrameX + pane.startFrameW;
                            pane.startTabAreaY = pane.startFrameY;
                            pane.startTabAreaW = tabRightW;
                            pane.startTabAreaH = pane.startFrameH;
                            tab.y = pane.startTabAreaY;
                        } else {
                            tab.y = lastTabAtStartAndRight.y + lastTabAtStartAndRight.height;
                        }

                        tab.x = pane.startTabAreaX;

                        lastTabAtStartAndRight = tab;
                        break;

                    case 2:
                        if (lastTabAtStartAndBottom == null) {
                            pane.startTabAreaX = pane.startFrameX;
                            pane.startTabAreaY = pane.startFrameY + pane.startFrameH;
                            pane.startTabAreaW = pane.startFrameW;
                            pane.startTabAreaH = tabBottomH;
                            tab.x = pane.startTabAreaX;
                        } else {
                            tab.x = lastTabAtStartAndBottom.x + lastTabAtStartAndBottom.width;
                        }

                        tab.y = pane.startTabAreaY;

                        lastTabAtStartAndBottom = tab;
                        break;

                    case 3:
                        if (lastTabAtStartAndLeft == null) {
                            pane.startTabAreaX = pane.startFrameX - tabLeftW;
                            pane.startTabAreaY = pane.startFrameY;
                            pane.startTabAreaW = tabLeftW;
                            pane.startTabAreaH = pane.startFrameH;
                            tab.y = pane.startTabAreaY;
                        } else {
                            tab.y = lastTabAtStartAndLeft.y + lastTabAtStartAndLeft.height;
                        }

                        // Left headers are right-aligned against the frame, so a narrower header
                        // leaves its gap on the outside. Example: frame at x 50 with a 30-wide
                        // header gives x 20.
                        tab.x = pane.startFrameX - tab.width;

                        lastTabAtStartAndLeft = tab;
                        break;

                    default:
                        if (lastTabAtStartAndTop == null) {
                            pane.startTabAreaX = pane.startFrameX;
                            pane.startTabAreaY = pane.startFrameY - tabTopH;
                            pane.startTabAreaW = pane.startFrameW;
                            pane.startTabAreaH = tabTopH;
                            tab.x = pane.startTabAreaX;
                        } else {
                            tab.x = lastTabAtStartAndTop.x + lastTabAtStartAndTop.width;
                        }

                        // Top headers are bottom-aligned against the frame for the same reason: an
                        // 18-tall header above a frame at y 40 gets y 22.
                        tab.y = pane.startFrameY - tab.height;

                        lastTabAtStartAndTop = tab;
                        break;
                    }
                } else {
                    switch (tab.side) {
                    case 1:
                        if (lastTabAtEndAndRight == null) {
                            pane.endTabAreaX = pane.endFrameX + pane.endFrameW;
                            pane.endTabAreaY = pane.endFrameY;
                            pane.endTabAreaW = tabRightW;
                            pane.endTabAreaH = pane.endFrameH;
                            tab.y = pane.endTabAreaY;
                        } else {
                            tab.y = lastTabAtEndAndRight.y + lastTabAtEndAndRight.height;
                        }

                        tab.x = pane.endTabAreaX;

                        lastTabAtEndAndRight = tab;
                        break;

                    case 2:
                        if (lastTabAtEndAndBottom == null) {
                            pane.endTabAreaX = pane.endFrameX;
                            pane.endTabAreaY = pane.endFrameY + pane.endFrameH;
                            pane.endTabAreaW = pane.endFrameW;
                            pane.endTabAreaH = tabBottomH;
                            tab.x = pane.endTabAreaX;
                        } else {
                            tab.x = lastTabAtEndAndBottom.x + lastTabAtEndAndBottom.width;
                        }

                        tab.y = pane.endTabAreaY;

                        lastTabAtEndAndBottom = tab;
                        break;

                    case 3:
                        if (lastTabAtEndAndLeft == null) {
                            pane.endTabAreaX = pane.endFrameX - tabLeftW;
                            pane.endTabAreaY = pane.endFrameY;
                            pane.endTabAreaW = tabLeftW;
                            pane.endTabAreaH = pane.endFrameH;
                            tab.y = pane.endTabAreaY;
                        } else {
                            tab.y = lastTabAtEndAndLeft.y + lastTabAtEndAndLeft.height;
                        }

                        tab.x = pane.endFrameX - tab.width;

                        lastTabAtEndAndLeft = tab;
                        break;

                    default:
                        if (lastTabAtEndAndTop == null) {
                            pane.endTabAreaX = pane.endFrameX;
                            pane.endTabAreaY = pane.endFrameY - tabTopH;
                            pane.endTabAreaW = pane.endFrameW;
                            pane.endTabAreaH = tabTopH;
                            tab.x = pane.endTabAreaX;
                        } else {
                            tab.x = lastTabAtEndAndTop.x + lastTabAtEndAndTop.width;
                        }

                        tab.y = pane.endFrameY - tab.height;

                        lastTabAtEndAndTop = tab;
                        break;
                    }
                }
            }

            // Runs only for groups that have tabs, so relayoutTabs always finds at least one
            // header in its group.
            if (hasTabAtStart) {
                relayoutTabs(pane, true);
            }
            if (hasTabAtEnd) {
                relayoutTabs(pane, false);
            }
        }

        /**
         * Lays one group's headers out end to end from the start of its tab area, then checks
         * whether all of them fit. If any do not, it reserves room for the overflow button, slides
         * the headers back until the selected one fits, and places the button after the last
         * visible header. Also called by selectTab to refresh one group after a selection change.
         */
        public void relayoutTabs(TabbedSplitPane pane, boolean atStart)
        {
            Tab[] tabs = pane.tabs;

            Tab selectedTab = null;

            // Positions are computed along a single axis, chosen by the placement, which both
            // groups' sides share.
            boolean verticalTabPlacement = pane.isVerticalTabPlacement();

            // 1. Compute tab sizes relative to x and y.

            if (verticalTabPlacement) {
                // Sizes are read again from getIntrinsicSize, and positions restart from the tab
                // area's start, so earlier scrolling is discarded.
                int y = atStart ? pane.startTabAreaY : pane.endTabAreaY;

                for (int i = 0; i < tabs.length; ++i) {
                    Tab tab = tabs[i];

                    if (tab.atStart != atStart) {
                        continue;
                    }

                    if (tab.selected) {
                        selectedTab = tab;
                    }

                    // The across-strip position is kept except on side 3, where a width change
                    // moves x so the header's right edge stays on the frame. Example: a width
                    // change from 30 to 34 moves x 4 pixels left.
                    int savedWidth = tab.width;

                    Dimension n = tab.getIntrinsicSize();
                    tab.width = n.width;
                    tab.height = n.height;

                    tab.y = y;
                    y += tab.height;

                    if (tab.side == 3) {
                        tab.x -= (n.width - savedWidth);
                    }
                }
            } else {
                int x = atStart ? pane.startTabAreaX : pane.endTabAreaX;

                for (int i = 0; i < tabs.length; ++i) {
                    Tab tab = tabs[i];

                    if (tab.atStart != atStart) {
                        continue;
                    }

                    if (tab.selected) {
                        selectedTab = tab;
                    }

                    int savedHeight = tab.height;

                    Dimension n = tab.getIntrinsicSize();
                    tab.width = n.width;
                    tab.height = n.height;

                    tab.x = x;
                    x += tab.width;

                    // Same rule for top headers: a height change moves y so the bottom edge stays
                    // on the frame.
                    if (tab.side == 0) {
                        tab.y -= (n.height - savedHeight);
                    }
                }
            }

            // 2. Check if each tab fits

            int tabAreaAside = 0;
            // Compares the group's header count with how many fit the tab area as it stands now,
            // before step 3 resets it. If any header does not fit, the group needs the button.
            int tabLargeCount = 0;

            for (int i = 0; i < tabs.length; ++i) {
                Tab tab = tabs[i];

                if (tab.atStart != atStart) {
                    continue;
                }

                ++tabAreaAside;

                if (pane.isVisibleTab(tab)) {
                    ++tabLargeCount;
                }
            }

            boolean stacked = tabAreaAside != tabLargeCount;

            // 3. Update size of tab area aside, leaving room for the button.

            if (atStart) {
                // The area length is reset to the frame length, then shortened by BUTTON_GAP plus
                // the button size (20 pixels) when some header did not fit.
                if (verticalTabPlacement) {
                    pane.startTabAreaH = pane.startFrameH;

                    if (stacked) {
                        pane.startTabAreaH -= (BUTTON_GAP + BUTTON_HEIGHT);
                    }
                } else {
                    pane.startTabAreaW = pane.startFrameW;

                    if (stacked) {
                        pane.startTabAreaW -= (BUTTON_GAP + BUTTON_WIDTH);
                    }
                }
            } else {
                if (verticalTabPlacement) {
                    pane.endTabAreaH = pane.endFrameH;

                    if (stacked) {
                        pane.endTabAreaH -= (BUTTON_GAP + BUTTON_HEIGHT);
                    }
                } else {
                    pane.endTabAreaW = pane.endFrameW;

                    if (stacked) {
                        pane.endTabAreaW -= (BUTTON_GAP + BUTTON_WIDTH);
                    }
                }
            }

            // 4. Relocate tabs if selected tab is not visible

            if (!stacked) {
                // When every header fits, the button is zeroed so painting, hit tests and the
                // popup all treat it as absent.
                if (atStart) {
                    pane.startButtonX = pane.startButtonY =
                        pane.startButtonW = pane.startButtonH = 0;
                } else {
                    pane.endButtonX = pane.endButtonY =
                        pane.endButtonW = pane.endButtonH = 0;
                }

                return;
            }

            // Slides the group back one header at a time, by that header's length, until the
            // selected header fits. Example with the area at 0..200 and widths 50, 60, 70, 80: the
            // fourth header at 180..260 does not fit; shifting by 50 puts it at 130..210, still
            // too far; shifting the rest by 60 puts it at 70..150, where it fits and the first two
            // headers are hidden.
            for (int i = 0; 
                 i < tabs.length && !pane.isVisibleTab(selectedTab); ++i) {
                Tab tab = tabs[i];

                if (tab.atStart != selectedTab.atStart) {
                    continue;
                }

                // Each shift moves the current header and every later header of the same group, so
                // headers already pushed out of the area stay out.
                if (verticalTabPlacement) {
                    int deltaY = tabs[i].height;

                    for (int j = i; j < tabs.length; ++j) {
                        tab = tabs[j];

                        if (tab.atStart == atStart) {
                            tab.y -= deltaY;
                        }
                    }
                } else {
                    int deltaX = tabs[i].width;

                    for (int j = i; j < tabs.length; ++j) {
                        tab = tabs[j];

                        if (tab.atStart == atStart) {
                            tab.x -= deltaX;
                        }
                    }
                }
            }

            // 5. Update button rect.

            Tab lastVisibleTab = null;

            // The button goes just after the last header that still fits, or at the start of the
            // area when none fits.
            for (int i = 0; i < tabs.length; ++i) {
                Tab tab = tabs[i];

                if (tab.atStart != atStart) {
                    continue;
                }

                if (pane.isVisibleTab(tab)) {
                    lastVisibleTab = tab;
                }
            }

            // The button has a fixed 15x15 size, sits BUTTON_GAP after the last visible header
            // along the strip, and is centred across the strip's thickness.
            if (atStart) {
                pane.startButtonW = BUTTON_WIDTH;
                pane.startButtonH = BUTTON_HEIGHT;

                if (verticalTabPlacement) {
                    if (lastVisibleTab == null) {
                        pane.startButtonY = pane.startTabAreaY;
                    } else {
                        pane.startButtonY = lastVisibleTab.y + lastVisibleTab.height;
                    }

                    pane.startButtonY += BUTTON_GAP;
                    // Example: a 21-pixel-wide left or right strip at x 0 centres the button at x
                    // (21 - 15)/2 = 3.
                    pane.startButtonX = 
                        pane.startTabAreaX + (pane.startTabAreaW - BUTTON_WIDTH) / 2;
                } else {
                    if (lastVisibleTab == null) {
                        pane.startButtonX = pane.startTabAreaX;
                    } else {
                        pane.startButtonX = lastVisibleTab.x + lastVisibleTab.width;
                    }

                    pane.startButtonX += BUTTON_GAP;
                    pane.startButtonY =
                        pane.startTabAreaY + (pane.startTabAreaH - BUTTON_HEIGHT) / 2;
                }
            } else {
                pane.endButtonW = BUTTON_WIDTH;
                pane.endButtonH = BUTTON_HEIGHT;

                if (verticalTabPlacement) {
                    if (lastVisibleTab == null) {
                        pane.endButtonY = pane.endTabAreaY;
                    } else {
                        pane.endButtonY = lastVisibleTab.y + lastVisibleTab.height;
                    }

                    pane.endButtonY += BUTTON_GAP;
                    pane.endButtonX = 
                        pane.endTabAreaX + (pane.endTabAreaW - BUTTON_WIDTH) / 2;
                } else {
                    if (lastVisibleTab == null) {
                        pane.endButtonX = pane.endTabAreaX;
                    } else {
                        pane.endButtonX = lastVisibleTab.x + lastVisibleTab.width;
                    }

                    pane.endButtonX += BUTTON_GAP;
                    pane.endButtonY =
                        pane.endTabAreaY + (pane.endTabAreaH - BUTTON_HEIGHT) / 2;
                }
            }
        }
    }
}
