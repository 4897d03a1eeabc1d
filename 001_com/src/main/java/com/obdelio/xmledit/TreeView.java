/*
 * Displays one XML element as a collapsible box. The box has a header row with an icon and the
 * element type name, then, optionally, the element's attributes sorted by name, then its child
 * views stacked vertically. Child gadgets are inserted in the order of the element's subelements.
 * getSizeConstraints gives them the same reduced width that layout uses. The collapsed flag is
 * read by layout, paint, print and mouse handling; collapsing moves children out of sight, and
 * refresh is called after each toggle. A popup menu collapses or expands every nested TreeView
 * below this one.
 */
package com.obdelio.xmledit;

import com.obdelio.xmledit.view.GadgetList;

import com.obdelio.xmledit.guiutil.Bitmap;
import com.obdelio.xmledit.gadget.EventDispatcher;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.gadget.MenuItemSpec;
import com.obdelio.xmledit.gadget.MenuSpec;
import com.obdelio.xmledit.model.ElementModel;
import com.obdelio.xmledit.model.SubelementModel;

import fr.bravitec.util.QuickSort;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Acts as both the element view and its single view part, so getView, getElementView and
 * getGadgets all resolve to this one gadget.
 */
public class TreeView extends GadgetContainer 
    implements ElementView, ElementViewPart
{
    static {
        // The command keys double as default labels; they stay the labels if the bundle is
        // missing, and a missing expand key alone still leaves the collapse label already read.
        String collapseTreeLabel = "collapseTree";
        String expandTreeLabel = "expandTree";
        
        try {
            ResourceBundle res = ResourceBundle.getBundle("com.obdelio.xmledit.TreeViewRes");
            collapseTreeLabel = res.getString(collapseTreeLabel);
            expandTreeLabel = res.getString(expandTreeLabel);
        } catch (MissingResourceException e) {
        }
        
        // The menu spec and comparator are shared by all instances; their fields are declared
        // without initializers, so these assignments are the values kept.
        menuSpec = new MenuSpec(null, new MenuItemSpec[] {
            new MenuItemSpec(collapseTreeLabel, "collapseTree"),
            new MenuItemSpec(expandTreeLabel, "expandTree")
        });

        attributeCompare = new AttributeCompare();
    }
    
    // TreeView /////////////////////////////////////////////////////////

    public static class Settings extends CommonSettings {
        /**
         * Layout and hit testing measure only collapsedIcon, while paint places the text after the
         * current icon, so the header lines up only when all three icons share its size.
         */
        public Image collapsedIcon;
        public Image expandedIcon;
        public Image notCollapsibleIcon;

        /**
         * When false, attributes are neither measured in layout nor painted, and an element
         * without child gadgets becomes not collapsible.
         */
        public boolean showAttributes;
        public Color attributeColor;
        public Font attributeNameFont;
        public Font attributeValueFont;
        public int attributeHorizontalPad;
        public int attributeVerticalPad;
        
        /**
         * borderRelief 0 makes paint draw a flat border rectangle.
         */
        public Settings() {
            background = Color.lightGray;
            foreground = Color.black;
            font = new Font("SansSerif", Font.BOLD, 10);
            pad = 4;
            borderColor = Color.gray;
            borderRelief = 0;

            // Icons are rendered once here, so changing foreground later does not recolor them;
            // the not-collapsible icon is the expanded shape drawn in gray.
            collapsedIcon = collapsedBitmap.getImage(foreground);
            expandedIcon = expandedBitmap.getImage(foreground);
            notCollapsibleIcon = expandedBitmap.getImage(Color.gray);

            showAttributes = true;
            attributeColor = new Color(0, 0, 128);
            attributeNameFont = new Font("SansSerif", Font.BOLD, 10);
            attributeValueFont = new Font("SansSerif", Font.PLAIN, 10);
            attributeHorizontalPad = 2;
            attributeVerticalPad = 2;
        }

        public static final Bitmap collapsedBitmap = new Bitmap(
            13, 13, 
            new byte[] { 
                (byte)8, (byte)0, 
                (byte)24, (byte)0, 
                (byte)56, (byte)0, 
                (byte)120, (byte)0, 
                (byte)248, (byte)0, 
                (byte)248, (byte)1,                 
                (byte)248, (byte)3,
                (byte)248, (byte)1,                 
                (byte)248, (byte)0, 
                (byte)120, (byte)0, 
                (byte)56, (byte)0, 
                (byte)24, (byte)0, 
                (byte)8, (byte)0 
            });
        public static final Bitmap expandedBitmap = new Bitmap(
            13, 13, 
            new byte[] { 
                (byte)0, (byte)0, 
                (byte)0, (byte)0, 
                (byte)0, (byte)0, 
                (byte)0, (byte)0, 
                (byte)255, (byte)31, 
                (byte)254, (byte)15, 
                (byte)252, (byte)7,                 
                (byte)248, (byte)3,
                (byte)240, (byte)1,                 
                (byte)224, (byte)0, 
                (byte)64, (byte)0, 
                (byte)0, (byte)0, 
                (byte)0, (byte)0 
            });
    }

    /**
     * Shared by every view built with the one-argument constructor, so changing its fields affects
     * all of those views.
     */
    public static final Settings DEFAULT_SETTINGS = new Settings();

    // TreeView /////////////////////////////////////////////////////////

    private ElementModel element;
    /**
     * Held by reference; setSettings swaps it, and the new values take effect at the next layout
     * or paint.
     */
    private Settings settings;
    /**
     * Starts expanded; toggled by a left click on the icon or set by collapseTree.
     */
    private boolean collapsed = false;

    public TreeView(ElementModel element) {
        this(element, DEFAULT_SETTINGS);
    }

    public TreeView(ElementModel element, Settings settings) {
        this.element = element;
        this.settings = settings;
    }

    public SubelementModel getModel() {
        return element;
    }

    public void getGadgets(GadgetList gadgets, int viewIndex) {
        gadgets.appendGadget(this);
    }

    public ElementModel getElement() {
        return element;
    }

    /**
     * Finds the child's model among this element's subelements by identity and uses its position
     * as the insertion index, so the third subelement goes in at index 2. Returns null, leaving
     * children unchanged, when the model is not a subelement of this element.
     */
    public Gadget addChildViewGadgets(SubelementView childView, int viewIndex) {
        SubelementModel target = childView.getModel();
        int index = -1;

        SubelementModel subelem = element.getFirstSubelement();
        for (int i = 0; subelem != null; ++i) {
            if (subelem == target) {
                index = i;
                break;
            }
            subelem = subelem.getNextSubelement();
        }

        if (index < 0) {
            return null;
        }

        insertChild(index, (Gadget)childView);
        return this;
    }

    /**
     * Returns this container so the caller can work with the gadget whose child list changed; the
     * cast requires the view to be a gadget.
     */
    public Gadget removeChildViewGadgets(SubelementView childView, int viewIndex) {
        removeChild((Gadget)childView);
        return this;
    }

    public SubelementView getView() {
        return this;
    }
    
    public ElementView getElementView() {
        return this;
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    public Settings getSettings() {
        return settings;
    }

    // TreeView /////////////////////////////////////////////////////////

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    /**
     * Narrows the parent's width by the indent used in layout, 3 * pad plus icon width, and leaves
     * height unbounded with -1. With pad 4, a 13 pixel icon and a parent width of 200, children
     * get 175. Widths of zero or less pass through unchanged, and without a parent nothing is
     * modified.
     */
    public void getSizeConstraints(Gadget child, Dimension constraints) {
        if (parent != null) {
            parent.getSizeConstraints(this, constraints);

            if (constraints.width > 0) {
                constraints.width -= (3 * settings.pad + 
                                      settings.collapsedIcon.getWidth(null));
            }

            constraints.height = -1;
        }
    }

    /**
     * Large negative coordinate that puts hidden children far outside any visible area while
     * keeping their measured sizes.
     */
    private static final int OUT_OF_SIGHT = -0x40000000;

    /**
     * Computes this gadget's size and places its children. The header is the taller of icon and
     * text plus pad above and below, and children are indented by 2 * pad plus icon width. With
     * pad 4, a 13 pixel icon and 12 pixel text, childX and childY are both 21.
     */
    public void layout(int constrainedWidth, int constrainedHeight, 
                       boolean recursive) {
        FontMetrics metrics = getFontMetrics(settings.font);
        int textHeight = metrics.getAscent() + metrics.getDescent();
        int pad = settings.pad;
        Image icon = settings.collapsedIcon;
        int childX = 2 * pad + icon.getWidth(null);
        int childY = 2 * pad + Math.max(icon.getHeight(null), textHeight);

        // The type name sets the minimum content width, even when collapsed.
        int maxWidth = metrics.stringWidth(element.getElementTypeName());

        if (collapsed) {
            if (constrainedWidth > 0) {
                // Same reduction as getSizeConstraints, so children keep the width they get when
                // expanded.
                constrainedWidth -= childX + pad;
            }

            // When recursive, children are still laid out so their sizes stay current while
            // hidden.
            for (int i = 0; i < children.length; ++i) {
                Gadget child = children[i];

                if (recursive) {
                    child.layout(constrainedWidth, -1, true);
                }

                child.y = OUT_OF_SIGHT;
                child.x = OUT_OF_SIGHT;
            }
        } else {
            if (constrainedWidth > 0) {
                constrainedWidth -= childX + pad;
            }

            // Attributes are measured here only for size; sorting happens at paint time and does
            // not change the widths.
            if (settings.showAttributes) {
                int attrCount = element.getElementAttributeCount();
                if (attrCount > 0) {
                    int nameWidth = 0;
                    int valueWidth = 0;

                    FontMetrics nameMetrics = getFontMetrics(settings.attributeNameFont);
                    FontMetrics valueMetrics = getFontMetrics(settings.attributeValueFont);

                    int attHeight = Math.max(nameMetrics.getAscent() +
                                             nameMetrics.getDescent(),
                                             valueMetrics.getAscent() +
                                             valueMetrics.getDescent());
                    // Each attribute row is the taller font height plus attributeVerticalPad, and
                    // one pad follows the block. With three attributes, 12 pixel rows and pad 4,
                    // childY grows by 3 * 14 + 4 = 46, from 21 to 67.
                    childY += attrCount * (attHeight + settings.attributeVerticalPad) + pad;

                    Enumeration iter = element.getElementAttributes();
                    while (iter.hasMoreElements()) {
                        String[] attr = (String[])iter.nextElement();

                        int w = nameMetrics.stringWidth(attr[0]);
                        if (w > nameWidth) {
                            nameWidth = w;
                        }

                        w = valueMetrics.stringWidth(attr[1]);
                        if (w > valueWidth) {
                            valueWidth = w;
                        }
                    }

                    int attrWidth = nameWidth +
                                    settings.attributeHorizontalPad +
                                    valueWidth;
                    // The attribute block is capped at the child width limit; paint clips whatever
                    // overflows instead of wrapping it.
                    if (constrainedWidth > 0 && attrWidth > constrainedWidth) {
                        attrWidth = constrainedWidth;
                    }
                    if (attrWidth > maxWidth) {
                        maxWidth = attrWidth;
                    }
                }
            }

            // Children are stacked in child order with pad after each one, so childY ends as the
            // total height including a trailing pad.
            for (int i = 0; i < children.length; ++i) {
                Gadget child = children[i];

                if (recursive) {
                    child.layout(constrainedWidth, -1, true);
                }

                child.x = childX;
                child.y = childY;
                childY += (child.height + pad);

                if (child.width > maxWidth) {
                    maxWidth = child.width;
                }
            }
        }

        // Be consistant with getSizeConstraints()
        width = childX + maxWidth + pad;
        // Width adds back the same indent and right pad that getSizeConstraints removed, so width
        // = childX + maxWidth + pad.
        height = childY;
    }

    /**
     * Picks the cheapest repaint after a child resizes; collapsed views ignore it because children
     * are hidden. If the height is unchanged and the old and new widths both fit inside this box,
     * only the strip from the damage to the right edge is repainted. If only the height changed,
     * later siblings shift and the parent is notified. Otherwise the superclass handles it.
     */
    public void paintRelayout(Gadget child, 
                              int prevWidth, int prevHeight,
                              int damagedSide, int damagedLength) {
        if (collapsed) {
            return;
        }

        if (child.height == prevHeight && child.x + prevWidth + settings.pad < width && child.x + child.width + settings.pad <= width) {
            int fromX;

            // With damagedSide 4, the damage is the last damagedLength pixels of the child's
            // width; any other side repaints from the child's left edge.
            if (damagedSide == 4) {
                fromX = child.x + child.width - damagedLength;
            } else {
                fromX = child.x;
            }

            repaint(fromX, child.y, width - fromX, child.height);
        } else if (child.width == prevWidth) {
            int delta = child.height - prevHeight;

            // Shift the following children by delta.
            for (int i = indexOfChild(child) + 1; i < children.length; ++i) {
                children[i].y += delta;
            }

            // Example: a child at y 40 growing from 20 to 30 pixels shifts later siblings down by
            // 10. The parent is then given the old height, height - delta, and damage side 2
            // covering from fromY to the new bottom.
            height += delta;
            int fromY;

            if (damagedSide == 2) {
                fromY = child.y + child.height - damagedLength;
            } else {
                fromY = child.y;
            }

            parent.paintRelayout(this,
                                 width, height - delta,
                                 2, height - fromY);
        } else {
            super.paintRelayout(child, prevWidth, prevHeight, 
                                damagedSide, damagedLength);
        }
    }

    public void paint(Graphics g) {
        int pad = settings.pad;

        // Up to 1000 by 1000 the whole box is filled and framed. Larger boxes use the clip
        // rectangle, so only the visible part is filled and only border edges touching the clip
        // are drawn.
        boolean small = width <= 1000 && height <= 1000;
        Rectangle clip = null;

        if (settings.background != null) {
            g.setColor(settings.background);

            if (small) {
                g.fillRect(0, 0, width, height);
            } else {
                clip = g.getClipBounds();
                g.fillRect(clip.x, clip.y, clip.width, clip.height);
            }
        }

        if (settings.borderColor != null && pad > 1) {
            g.setColor(settings.borderColor);

            if (small) {
                // borderRelief 1 draws a raised 3D frame, 2 a sunken one, and any other value a
                // flat rectangle.
                switch (settings.borderRelief) {
                case 1:
                    g.draw3DRect(0, 0, width - 1, height - 1, true);
                    break;
                case 2:
                    g.draw3DRect(0, 0, width - 1, height - 1, false);
                    break;
                default:
                    g.drawRect(0, 0, width - 1, height - 1);
                    break;
                }
            } else {
                // Large gadget: only draw the border parts which
                // intersect the clip.

                Color bg1, bg2;
                // South and east edges use bg1 and north and west use bg2, which matches
                // draw3DRect shading for the small case.
                switch (settings.borderRelief) {
                case 1:
                    bg1 = settings.borderColor.darker();
                    bg2 = settings.borderColor.brighter();
                    break;
                case 2:
                    bg1 = settings.borderColor.brighter();
                    bg2 = settings.borderColor.darker();
                    break;
                default:
                    bg1 = bg2 = settings.borderColor;
                    break;
                }

                if (clip == null) {
                    clip = g.getClipBounds();
                }

                // South side (outside).
                if (clip.y + clip.height == height) {
                    g.setColor(bg1);
                    g.drawLine(clip.x, height - 1, 
                               clip.x + clip.width - 1, height - 1);
                }

                // North side (outside).
                if (clip.y == 0) {
                    g.setColor(bg2);
                    g.drawLine(clip.x, 0, clip.x + clip.width - 1, 0);
                }

                // East side (outside).
                if (clip.x + clip.width == width) {
                    g.setColor(bg1);
                    g.drawLine(width - 1, clip.y, width - 1, clip.y + clip.height - 1);
                }

                // West side (outside).
                if (clip.x == 0) {
                    g.setColor(bg2);
                    g.drawLine(0, clip.y, 0, clip.y + clip.height - 1);
                }
            }
        }

        // The icon and text are centered vertically on the header line. With a 13 pixel icon and
        // 12 pixel text, both start at y pad because (13 - 12) / 2 is 0 in integer division.
        Image icon = currentIcon();

        FontMetrics metrics = g.getFontMetrics(settings.font);
        int ascent = metrics.getAscent();
        int textHeight = ascent + metrics.getDescent();

        int iconHeight = icon.getHeight(null);
        int lineHeight = Math.max(textHeight, iconHeight);
        g.drawImage(icon,
                    pad, pad + (lineHeight - iconHeight) / 2,
                    null);

        g.setColor(settings.foreground);
        g.setFont(settings.font);
        int x0 = 2 * pad + icon.getWidth(null);
        g.drawString(element.getElementTypeName(), 
                     x0, pad + (lineHeight - textHeight) / 2 + ascent);

        if (!collapsed) {
            // Attributes are painted in a clipped graphics.
            if (settings.showAttributes) {
                int attrCount = element.getElementAttributeCount();
                if (attrCount > 0) {
                    int y0 = 2 * pad + lineHeight;
                
                    // The attribute graphics has its origin at the block start and is clipped to
                    // the content width, so paintAttributes draws from its own origin and long
                    // values are cut at the right padding.
                    Graphics g2 = g.create(x0, y0, 
                                           width - x0 - pad, height - y0);
                    try {
                        paintAttributes(g2, attrCount);
                    } finally {
                        g2.dispose();
                    }
                }
            }

            // Children are painted only when expanded; collapsed children sit at OUT_OF_SIGHT.
            super.paint(g);
        }
    }


    /**
     * Draws the attributes as two columns. Names are right-aligned against the widest name, and
     * values start attributeHorizontalPad after it. Each baseline advances by the larger ascent
     * plus the larger descent plus attributeVerticalPad. attrCount sizes the array, so it must
     * match how many pairs the enumeration yields.
     */
    private void paintAttributes(Graphics g, int attrCount) {
        // 1. Collect attributes and measure their names.
        Font nameFont = settings.attributeNameFont;
        FontMetrics nameMetrics = g.getFontMetrics(nameFont);

        String[][] attributes = new String[attrCount][];
        int nameWidth = 0;

        int i = 0;
        Enumeration iter = element.getElementAttributes();
        while (iter.hasMoreElements()) {
            String[] attr = (String[])iter.nextElement();

            int w = nameMetrics.stringWidth(attr[0]);
            if (w > nameWidth) {
                nameWidth = w;
            }

            attributes[i++] = attr.clone();
        }

        // 2. Sort.
        if (attrCount >= 2) {
            // Passes the first and last index of the array; fewer than two attributes need no
            // sorting.
            QuickSort.sort(attributes, 0, attrCount - 1,
                           attributeCompare);
        }

        // 3. Display.
        int yIncr = 0;
        int x1 = nameWidth + settings.attributeHorizontalPad;

        Font valueFont = settings.attributeValueFont;
        FontMetrics valueMetrics = g.getFontMetrics(valueFont);

        int ascent = Math.max(nameMetrics.getAscent(), 
                              valueMetrics.getAscent());
        int y0 = ascent;
        yIncr = ascent + Math.max(nameMetrics.getDescent(), 
                                  valueMetrics.getDescent()) +
            settings.attributeVerticalPad;

        g.setColor(settings.attributeColor);

        for (i = 0; i < attrCount; ++i) {
            String[] attr = attributes[i];
            String name = attr[0];

            g.setFont(nameFont);
            // Right-aligns each name, so a 30 pixel name in a 50 pixel column starts at x 20.
            g.drawString(name, nameWidth - nameMetrics.stringWidth(name),
                         y0);

            g.setFont(valueFont);
            g.drawString(attr[1], x1, y0);

            y0 += yIncr;
        }
    }

    /**
     * Does the same drawing as paint without background and border, then prints the children
     * instead of painting them.
     */
    public void print(Graphics g) {
        int pad = settings.pad;

        Image icon = currentIcon();

        FontMetrics metrics = g.getFontMetrics(settings.font);
        int ascent = metrics.getAscent();
        int textHeight = ascent + metrics.getDescent();

        int iconHeight = icon.getHeight(null);
        int lineHeight = Math.max(textHeight, iconHeight);
        g.drawImage(icon,
                    pad, pad + (lineHeight - iconHeight) / 2,
                    null);

        g.setColor(settings.foreground);
        g.setFont(settings.font);
        int x0 = 2 * pad + icon.getWidth(null);
        g.drawString(element.getElementTypeName(), 
                     x0, pad + (lineHeight - textHeight) / 2 + ascent);

        if (!collapsed) {
            // Attributes are painted in a clipped graphics.
            if (settings.showAttributes) {
                int attrCount = element.getElementAttributeCount();
                if (attrCount > 0) {
                    int y0 = 2 * pad + lineHeight;
                
                    Graphics g2 = g.create(x0, y0, 
                                           width - x0 - pad, height - y0);
                    try {
                        paintAttributes(g2, attrCount);
                    } finally {
                        g2.dispose();
                    }
                }
            }

            super.print(g);
        }
    }

    /**
     * Returns one range from the top down to just above the first child, so header and attributes
     * are kept together; collapsed or childless views give the whole height. A first child at y 67
     * gives {0, 66}.
     */
    public int[] getNonBreakableVerticalRanges() {
        int lastY;

        if (collapsed || children.length == 0) {
            lastY = height - 1;
        } else {
            lastY = children[0].y - 1;
        }

        return new int[] { 0, lastY };
    }

    /**
     * Gray icon when there is nothing to hide, otherwise the icon matching the collapsed state.
     */
    private Image currentIcon() {
        Image icon;

        if (notCollapsible()) {
            icon = settings.notCollapsibleIcon;
        } else {
            icon = collapsed ? settings.collapsedIcon : settings.expandedIcon;
        }

        return icon;
    }

    /**
     * True when there are no child gadgets and no attributes would be shown, so toggling would
     * hide nothing.
     */
    private boolean notCollapsible() {
        return children.length == 0 &&
            (!settings.showAttributes || element.getElementAttributeCount() == 0);
    }

    /**
     * Only the top-left square of 2 * pad plus icon size responds. A plain left click toggles
     * collapsed on MOUSE_CLICKED, and other events with the same modifiers are consumed by
     * returning true. A popup-trigger modifier opens the menu on the event id EventDispatcher
     * reports. Anything else returns false, as does every event when not collapsible.
     */
    public boolean handleMouseEvent(MouseEvent e) {
        if (notCollapsible()) {
            return false;
        }

        int eX = e.getX();
        int eY = e.getY();

        if (eX < 2 * settings.pad + settings.collapsedIcon.getWidth(null) &&
            eY < 2 * settings.pad + settings.collapsedIcon.getHeight(null)) {
            int modifiers = e.getModifiers();

            // The modifiers must equal BUTTON1_MASK exactly, so a left click with Shift or Ctrl
            // held falls through and returns false.
            if (modifiers == InputEvent.BUTTON1_MASK) {
                if (e.getID() == MouseEvent.MOUSE_CLICKED) {
                    collapsed = !collapsed;
                    refresh();
                }
                return true;
            } else if ((modifiers & EventDispatcher.getPopupTriggerEventModifiers()) != 0) {
                if (e.getID() == EventDispatcher.getPopupTriggerEventId()) {
                    showMenu(menuSpec, eX, eY);
                }
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    private static MenuSpec menuSpec;

    /**
     * Menu commands apply to this view and every nested TreeView below it, then refresh once;
     * unknown or null commands are ignored.
     */
    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();
        if (command == null) {
            return;
        }

        if (command.equals("collapseTree")) {
            collapseTree(this, true);
            refresh();
        } else if (command.equals("expandTree")) {
            collapseTree(this, false);
            refresh();
        }
    }

    /**
     * Works depth-first, with each container's children processed before the container itself.
     * Containers that are not TreeViews are descended into but not flagged. Only the collapsed
     * flags change; refresh is left to the caller.
     */
    private static void collapseTree(GadgetContainer container, boolean collapse) {
        Gadget[] gadgets = container.getChildren();
        for (int i = 0; i < gadgets.length; ++i) {
            if (gadgets[i] instanceof GadgetContainer) {
                collapseTree((GadgetContainer)gadgets[i], collapse);
            }
        }

        if (container instanceof TreeView) {
            ((TreeView)container).setCollapsed(collapse);
        }
    }

    // AttributeCompare /////////////////////////////////////////////////

    private static class AttributeCompare implements QuickSort.Compare {
        // Compares attribute names.
        public int compare(Object el1, Object el2) {
            // Orders by String.compareTo, which is case-sensitive, so "Zeta" sorts before "alpha".
            return ((String[])el1)[0].compareTo(((String[])el2)[0]);
        }
    }

    /**
     * Created once in the static initializer and shared by all instances.
     */
    private static AttributeCompare attributeCompare;
}
